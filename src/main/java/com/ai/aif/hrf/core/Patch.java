/*
 * Runs a hot patch on the current JVM. The patch jar bytes are written to a file named after this
 * process's PID under the hot-patch temporary directory. PatchAttach.main is then called with the
 * PID, that file path, the version and the class names, which loads the agent back into this same
 * process. The patched class names are recorded in a static map only after the attach returns
 * without an exception.
 */
package com.ai.aif.hrf.core;

import com.ai.aif.hrf.client.exception.HRFException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Patch {

    private static transient Log log = LogFactory.getLog(Patch.class);
    /**
     * Keys are the names of classes patched through this class, and values are empty strings.
     */
    private static Map CURRENT_HOT_PATCH_CLASSES = new ConcurrentHashMap();
    private static String HOTPATCH_PATCHES_PATH = null;

    static {
        HOTPATCH_PATCHES_PATH = PatchUtil.getHotPatchTmpDir()
                                 + "/patches";
    }

    public void hotPatch(byte[] jarBytes, String[] classes, String version)
            throws Exception {
        if (!PatchUtil.isJDK6()) {
            throw new HRFException("JDK version must >= jdk6");
        }
        if ((jarBytes == null) || (jarBytes.length == 0)) {
            throw new HRFException("Can not get jarBytes from the patch!");
        }

        doAttach(jarBytes, classes, version);
    }

    private void doAttach(byte[] jarBytes, String[] classes, String version)
            throws Exception {
        if ((classes == null) || (classes.length == 0)) {
            throw new HRFException("Can not find any classes in the patch!");
        }

        String pid = null;
        String fileName = null;
        try {
            File f = new File(HOTPATCH_PATCHES_PATH);
            if (!f.exists())
                PatchUtil.forceMkdir(f);
            pid = PatchUtil.getPID();
            // The file is named "<pid>.jar", so each patch run in the same process overwrites the
            // previous jar.
            fileName = HOTPATCH_PATCHES_PATH + "/" + pid
                              + ".jar";
            FileUtils.writeByteArrayToFile(new File(fileName),
                    jarBytes);
        } catch (Exception e) {
            throw new HRFException("补丁字节转换补丁JAR包失败", e);
        }

        // The order PID, path, version, classes matches what PatchAttach.main checks (at least
        // four values) and what PatchAgent reads after the PID is dropped.
        List list = new ArrayList();
        list.add(pid);
        list.add(fileName);
        list.add(version);
        for (int i = 0; i < classes.length; i++) {
            list.add(classes[i]);
        }

        log.error("Execute patch using jarBytes, params:"
                         + StringUtils.join(list.iterator(), " "));

        PatchAttach.main((String[]) list.toArray(new String[0]));

        // Reached only when PatchAttach.main returned without throwing.
        for (int i = 0; i < classes.length; i++) {
            CURRENT_HOT_PATCH_CLASSES.put(classes[i], "");
        }

        log.error("Execute patch successfully!");
    }
}
