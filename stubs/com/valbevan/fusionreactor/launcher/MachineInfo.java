/*
 * Stand-in for the host's machine information (IMachineInfo): reads this machine's own files
 * (/.dockerenv, /run/.containerenv, /proc and /sys) and environment. A file that is absent or
 * unreadable gives null.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.docker.IMachineInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MachineInfo implements IMachineInfo
{
    private static final Pattern CONTAINER_ID = Pattern.compile("[0-9a-f]{64}");

    private static String read(String path)
    {
        try
        {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    private static List<String> lines(String path)
    {
        try
        {
            return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    /** In a container: a container marker file, or a container runtime in this process's cgroups. */
    public boolean isInDocker()
    {
        if (dockerEnvExists() || containerEnvExists())
            return true;
        List<String> cgroups = getCGroups();
        if (cgroups != null)
            for (String line : cgroups)
                if (line.contains("docker") || line.contains("kubepods") || line.contains("containerd") || line.contains("libpod"))
                    return true;
        return false;
    }

    public boolean dockerEnvExists()
    {
        return new File("/.dockerenv").exists();
    }

    public boolean containerEnvExists()
    {
        return new File("/run/.containerenv").exists();
    }

    public boolean isKubernetes()
    {
        return System.getenv("KUBERNETES_SERVICE_HOST") != null;
    }

    public boolean isOnFarGate()
    {
        String env = System.getenv("AWS_EXECUTION_ENV");
        return env != null && env.contains("FARGATE");
    }

    public String getBootID()
    {
        return read("/proc/sys/kernel/random/boot_id");
    }

    public String getSessionID()
    {
        return read("/proc/self/sessionid");
    }

    public String getProductUUID()
    {
        return read("/sys/class/dmi/id/product_uuid");
    }

    public String getKernel()
    {
        return read("/proc/version");
    }

    public String getMotherboardInfo()
    {
        String vendor = read("/sys/class/dmi/id/board_vendor");
        String name = read("/sys/class/dmi/id/board_name");
        return vendor == null && name == null ? null : vendor + " " + name;
    }

    /** The first 12 characters of the full container id, as container tools show it. */
    public String getContainerID()
    {
        String id = getFullContainerID(getCGroups());
        return id == null ? null : id.substring(0, 12);
    }

    /** The 64-hex-digit container id in the cgroup paths, or else in the mounts (cgroup v2). */
    public String getFullContainerID(List<String> cgroups)
    {
        List<String> sources = new ArrayList<>();
        if (cgroups != null)
            sources.addAll(cgroups);
        List<String> mounts = lines("/proc/self/mountinfo");
        if (mounts != null)
            for (String mount : mounts)
                if (mount.contains("/containers/"))
                    sources.add(mount);
        for (String line : sources)
        {
            Matcher matcher = CONTAINER_ID.matcher(line);
            if (matcher.find())
                return matcher.group();
        }
        return null;
    }

    public List<String> getCGroups()
    {
        return lines("/proc/self/cgroup");
    }

    /** The file system that holds the root, from /proc/self/mounts. */
    public String getFSData()
    {
        List<String> mounts = lines("/proc/self/mounts");
        if (mounts != null)
            for (String mount : mounts)
            {
                String[] fields = mount.split(" ");
                if (fields.length > 2 && fields[1].equals("/"))
                    return fields[0] + " " + fields[2] + (fields.length > 3 ? " " + fields[3] : "");
            }
        return null;
    }
}
