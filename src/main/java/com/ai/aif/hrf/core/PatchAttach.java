/*
 * Builds a small agent jar and loads it into the JVM with the given PID through the Attach API.
 * main checks the arguments, joins everything after the PID with spaces into the agent argument
 * string, builds the jar, then attaches, loads the agent and detaches. The jar directory is keyed
 * on this process's own PID, and the jar is written at most once per successful build.
 */
package com.ai.aif.hrf.core;

import com.ai.aif.hrf.client.exception.HRFRuntimeException;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class PatchAttach {

    private static String HOTPATCH_AGENT_JAR_FILE = null;
    private static String HOTPATCH_AGENT_JAR_PATH = null;
    private static boolean IS_CREATE_AGENT_JAR = false;

    static {
        try {
            // The directory uses this process's own PID. A failure here becomes a runtime
            // exception from class initialization, which leaves the class unusable.
            HOTPATCH_AGENT_JAR_PATH = PatchUtil.getHotPatchTmpDir()
                                           + "/agent" + "/" + PatchUtil.getPID();
            HOTPATCH_AGENT_JAR_FILE = HOTPATCH_AGENT_JAR_PATH
                                           + "/appframe_ext_hp_agent.jar";
        } catch (Exception ex) {
            throw new HRFRuntimeException(ex);
        }
    }

    public static void main(String[] args) throws Exception {
        if (!PatchUtil.isJDK6()) {
            throw new Exception("JDK版本至少为jdk6");
        }

        if ((args == null) || (args.length < 4)) {
            throw new Exception(
                    "必须至少输入4个参数,第一个参数为PID,第二个参数为patch的路径,第三个参数为patch的版本,第四个参数为类名全称");
        }

        String pid = args[0];

        if (!PatchUtil.isNumeric(pid)) {
            throw new Exception("PID必须为数字");
        }

        // For example {"123","/p/123.jar","3","a.B"} becomes "/p/123.jar 3 a.B", which PatchAgent
        // splits back into its parts.
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            sb.append(args[i]);
            if (i != args.length - 1) {
                sb.append(" ");
            }
        }

        // The jar must exist before loadAgent reads it from HOTPATCH_AGENT_JAR_FILE.
        makeHotPatchAgentJar();

        VirtualMachine vm = VirtualMachine.attach(pid.trim());
        vm.loadAgent(HOTPATCH_AGENT_JAR_FILE, sb.toString());
        vm.detach();
    }

    private static void makeHotPatchAgentJar() throws Exception {
        // After the first successful build, later calls reuse the file that is already written.
        if (IS_CREATE_AGENT_JAR) {
            return;
        }

        File f = new File(HOTPATCH_AGENT_JAR_PATH);
        if (!f.exists()) {
            PatchUtil.forceMkdir(f);
        }

        File agentFile = new File(HOTPATCH_AGENT_JAR_FILE);

        // A jar left at this path is deleted before the new one is written.
        if ((agentFile.exists()) && (agentFile.isFile())) {
            agentFile.delete();
        }

        Manifest manifest = new Manifest();
        Attributes attr = manifest.getMainAttributes();
        attr.putValue("Manifest-Version", "1.0");
        // Agent-Class makes the JVM call PatchAgent.agentmain. Boot-Class-Path, a relative name,
        // is resolved against the agent jar's own directory. Can-Retransform-Classes is required
        // for the retransformClasses call that PatchAgent makes.
        attr.putValue("Agent-Class", PatchAgent.class.getName());
        attr.putValue("Boot-Class-Path", "appframe_ext_hp_agent.jar");
        attr.putValue("Can-Retransform-Classes", "true");
        attr.putValue("Can-Redefine-Classes", "true");

        // The jar holds only these three classes, each read as a resource such as "a/b/C.class"
        // through the context class loader.
        List list = new ArrayList();
        list.add(PatchAgent.class);
        list.add(PatchTransformer.class);
        list.add(PatchUtil.class);

        FileOutputStream fos = null;
        JarOutputStream out = null;
        try {
            fos = new FileOutputStream(HOTPATCH_AGENT_JAR_FILE);
            out = new JarOutputStream(fos, manifest);

            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Class item = (Class) iter.next();
                String name = item.getName();
                name = PatchUtil.replace(name, ".", "/");
                name = name + ".class";
                out.putNextEntry(new JarEntry(name));
                byte[] bytes = PatchUtil.toByteArray(Thread
                        .currentThread().getContextClassLoader()
                        .getResourceAsStream(name));
                out.write(bytes);
            }

            out.flush();
        } finally {
            if (out != null)
                out.close();
            if (fos != null) {
                fos.close();
            }
        }
        // The flag is set only after the jar is fully written, so a failed build is retried on the
        // next call.
        IS_CREATE_AGENT_JAR = true;
    }
}
