/*
 * Agent class loaded into the JVM by PatchAttach. agentmain receives "path version class...",
 * finds every class loader that loaded SEARCH_CLASS, resolves each named class in each of those
 * loaders, and retransforms them with a PatchTransformer built from the patch file. Names of
 * retransformed classes are collected in EFFECTED_CLASSES, which ZkClient reports, and the last
 * failure message is kept for getExceptionMessage. main is synchronized and clears the set first,
 * so runs do not interleave and the set reflects only the latest run.
 */
package com.ai.aif.hrf.core;

import com.ai.aif.hrf.client.config.ClientConfig;
import com.ai.aif.hrf.client.exception.HRFException;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PatchAgent {

    /**
     * Defaults to PatchAgent itself. Configuration can name another class whose loaders are
     * searched instead, and if that class cannot be found the error is logged and the default is
     * kept.
     */
    private static Class SEARCH_CLASS = PatchAgent.class;

    private static String exceptionMessage = null;
    public static final Set<String> EFFECTED_CLASSES = new HashSet();
    public static final Map<String, Map<String, byte[]>> BACKUP_CLASSES = new HashMap();
    private static transient Log log = LogFactory.getLog(PatchAgent.class);

    static {
        String searchClass = ClientConfig.getSearchClass();
        if (!PatchUtil.isBlank(searchClass))
            try {
                SEARCH_CLASS = Class.forName(searchClass);
            } catch (ClassNotFoundException ex) {
                log.error(ex);
            }
    }

    private PatchAgent() {
    }

    public static void agentmain(String agentArgs,
                                 Instrumentation inst) throws Exception {
        // Cleared at each run, so a failure that leaves no message does not show the last one's.
        exceptionMessage = null;
        try {
            main(agentArgs, inst);
        } catch (Exception e) {
            // The message is saved for getExceptionMessage before the exception is rethrown to the
            // caller.
            exceptionMessage = e.getMessage();
            throw e;
        }
    }

    public static String getExceptionMessage() {
        return exceptionMessage;
    }

    private static synchronized void main(String agentArgs,
                                          Instrumentation inst) throws HRFException {
        // The set is cleared before any validation, so a rejected run leaves it empty, and a run
        // that fails midway keeps only the classes finished so far.
        EFFECTED_CLASSES.clear();

        log.error("开始进行hotpatch操作,agentArgs参数:" + agentArgs);

        // StringUtils.split drops empty tokens, so repeated spaces are harmless; a path containing
        // a space would be split and would shift the version and class names.
        String[] args = StringUtils.split(agentArgs, " ");

        // For example "/p/1.jar 3 a.B" gives path "/p/1.jar", version "3" and class "a.B"; fewer
        // than three tokens are rejected.
        if ((args != null) && (args.length >= 3)) {
            List loaderes = findClassLoaders(inst);

            if (loaderes.isEmpty()) {
                throw new HRFException("无法获得类:" + SEARCH_CLASS
                        + "对应的ClassLoader");
            }

            Iterator iter = loaderes.iterator();
            while (iter.hasNext()) {
                ClassLoader item = (ClassLoader) iter.next();
                log.error("类:" + SEARCH_CLASS + "对应的ClassLoader:"
                        + item.getClass().getName() + "@"
                        + item.hashCode() + "," + item);
            }

            String filePath = args[0];
            File f = new File(filePath);

            String version = args[1];

            // The patch path may be a file or a directory, but it must exist.
            if ((!f.isFile()) && (!f.isDirectory())) {
                throw new HRFException("路径:" + args[0] + "无法找到");
            }

            List<Class> classes = findClassToTransform(args, loaderes);

            if (classes.isEmpty()) {
                throw new HRFException("没有类需要进行hotpatch");
            }
            try {
                startPatch(inst, classes, version, filePath);
            } catch (UnmodifiableClassException e) {
                throw new HRFException(e.getMessage(), e);
            }
        } else {
            throw new HRFException("必须传人绝对路径、版本和类名");
        }
    }

    /**
     * 获取指定类加载
     *
     * @param inst
     * @return
     */
    private static List findClassLoaders(Instrumentation inst) {
        List loaderes = new ArrayList();

        Class[] appClasses = inst.getAllLoadedClasses();
        for (int i = 0; i < appClasses.length; i++) {
            // Every loaded copy of SEARCH_CLASS counts, matched by name, so a class defined in
            // several loaders yields several loaders.
            if (appClasses[i].getName().equals(SEARCH_CLASS.getName())) {
                loaderes.add(appClasses[i].getClassLoader());
            }
        }
        return loaderes;
    }

    /**
     * 获取需要打补丁的类
     *
     * @param args
     * @param loaderes
     * @return
     * @throws HRFException
     */
    private static List<Class> findClassToTransform(String[] args,
                                                    List loaderes) throws HRFException {
        List<Class> classes = new ArrayList();
        // Class names start at index 2. Each name is resolved without initialization in every
        // loader, so with two loaders a class is added twice, and a loader that lacks the class
        // aborts the whole patch.
        for (int i = 2; i < args.length; i++) {
            if (!PatchUtil.isBlank(args[i])) {
                Iterator iter = loaderes.iterator();
                while (iter.hasNext()) {
                    ClassLoader item = (ClassLoader) iter.next();
                    Class clazz = null;
                    try {
                        clazz = Class.forName(args[i].trim(), false,
                                item);
                    } catch (ClassNotFoundException ex) {
                        throw new HRFException("类名'" + args[i]
                                + "'对应的类无法找到!");
                    }
                    if (clazz != null) {
                        classes.add(clazz);
                    }
                }
            } else {
                log.error("类名:" + args[i] + "为空");
            }
        }

        return classes;
    }

    /**
     * 执行补丁操作
     *
     * @param inst
     * @param classes
     * @param version
     * @param filePath
     * @throws UnmodifiableClassException
     */
    private static void startPatch(Instrumentation inst, List classes,
                                   String version, String filePath) throws UnmodifiableClassException {
        log.error("需要进行" + classes.size() + "个类的hotpatch");

        // The transformer receives every target class and is registered with retransform
        // capability. The finally block removes it even when a retransform fails, so it does not
        // keep acting on later class loads.
        PatchTransformer objHotPatchTransformer = new PatchTransformer(
                filePath, version, (Class[]) classes
                .toArray(new Class[0]));
        try {
            inst.addTransformer(objHotPatchTransformer, true);
            Iterator iter = classes.iterator();
            while (iter.hasNext()) {
                Class item = (Class) iter.next();
                // Classes are retransformed one at a time, and a name is added only after its
                // retransform succeeds.
                inst.retransformClasses(new Class[]{item});
                EFFECTED_CLASSES.add(item.getName());

                ClassLoader cl = item.getClassLoader();

                if (cl != null)
                    log.error("对应的ClassLoader:"
                            + item.getClassLoader().getClass().getName()
                            + "@"
                            + item.getClassLoader().hashCode() + ","
                            + item.getClassLoader() + ",类名:"
                            + item.getName() + "完成hotpatch");
                else {
                    log.error("类名:" + item.getName() + "完成hotpatch");
                }
            }
            log.error("hotpatch结束");
        } finally {
            inst.removeTransformer(objHotPatchTransformer);
        }
    }

    /**
     * Names are joined with commas in HashSet order, which is not defined; an empty set gives "".
     */
    public static String getEffectedClasses() {
        if (EFFECTED_CLASSES.isEmpty()) {
            return "";
        }
        return StringUtils.join(EFFECTED_CLASSES.toArray(), ",");
    }
}
