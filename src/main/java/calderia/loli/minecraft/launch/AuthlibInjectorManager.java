/*
 * Prepares the authlib-injector jar under the launcher working directory and builds the -javaagent
 * argument that points it at the backend's Yggdrasil root. ensurePresent must succeed before
 * buildJavaAgentArgument, which throws while the jar is absent or empty. An existing non-empty jar
 * is reused; otherwise it is downloaded from the backend URL, and failing that extracted from a
 * bundled resource. Both sources write through a sibling temp file that replaces the jar.
 */
package calderia.loli.minecraft.launch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.net.http.HttpConnectionBuilder;
import calderia.loli.net.http.HttpRequester;
import calderia.loli.utils.files.AtomicFileSupport;

/**
 * 负责准备后端配置好的 authlib-injector，确保 Minecraft 使用第三方验证协议登录。
 */
public final class AuthlibInjectorManager {
    private static final File authlibDirectory = new File(LauncherDirectories.workingRoot, "authlib");
    private static final File authlibJar = new File(authlibDirectory, "authlib-injector.jar");
    private static final String bundledAuthlibResourcePath = "/assets/runtime/authlib-injector.bin";

    private AuthlibInjectorManager() {
    }

    /**
     * 确保 authlib-injector 文件已经准备好，
     * 在线下载失败时会自动回退到内置的资源。
     *
     * @param messageCallback 用于向界面报告状态的可选回调
     * @return 准备好的 authlib-injector 文件
     * @throws IOException 当 authlib-injector 文件无法准备时抛出
     */
    public static File ensurePresent(Consumer<String> messageCallback) throws IOException {
        // A non-empty file is reused without checking its content, and a zero-length file counts
        // as missing.
        if (authlibJar.isFile() && authlibJar.length() > 0) {
            return authlibJar;
        }

        // The mkdirs result is ignored, so a directory problem surfaces later when the temp file
        // is created.
        authlibDirectory.mkdirs();
        Exception downloadException = null;

        if (messageCallback != null) {
            messageCallback.accept("Downloading authlib-injector...");
        }

        // Any Exception, including unchecked ones from the HTTP layer, leads to the bundled
        // fallback.
        try {
            downloadAuthlibInjector();
            return authlibJar;
        } catch (Exception e) {
            downloadException = e;
            if (messageCallback != null) {
                messageCallback.accept("Preparing authlib-injector...");
            }
        }

        // 在线下载失败时，尝试使用内嵌资源文件
        try {
            extractBundledAuthlibInjector();
            return authlibJar;
        } catch (Exception e) {
            // The extraction failure becomes the cause and the download failure is attached as
            // suppressed, so both show in the trace.
            IOException ioException = new IOException("Could not prepare authlib-injector.", e);
            if (downloadException != null) {
                ioException.addSuppressed(downloadException);
            }
            throw ioException;
        }
    }

    /**
     * 构建启动参数，注册 authlib-injector 并指向配置的第三方认证 API 根节点。
     *
     * @return authlib-injector Java agent 参数
     */
    public static String buildJavaAgentArgument() {
        if (!authlibJar.isFile() || authlibJar.length() <= 0) {
            throw new BackendException("authlib-injector is missing. Prepare it before launch.");
        }

        // Gives a string of the form -javaagent:/abs/authlib/authlib-injector.jar=<root URL>, with
        // the root URL fetched on every call.
        return "-javaagent:" + authlibJar.getAbsolutePath() + "=" + LauncherBackendClient.yggdrasilRootUrl();
    }

    /**
     * 判断进程参数是否为当前启动器代码生成的 authlib-injector Java agent。
     *
     * <p>只接受当前启动器使用的 jar 绝对路径前缀。</p>
     *
     * @param argument 进程命令行参数
     * @return 是否为受启动器管理的 authlib-injector agent 参数
     */
    public static boolean isManagedJavaAgentArgument(String argument) {
        if (argument == null || argument.isBlank()) {
            return false;
        }
        String agentPrefix = "-javaagent:" + authlibJar.getAbsolutePath();
        // Either an exact match or the prefix followed by '='. For example,
        // "-javaagent:<path>.jar.bak" is rejected because it neither equals the prefix nor
        // continues it with '='.
        return argument.equals(agentPrefix) || argument.startsWith(agentPrefix + "=");
    }

    /**
     * 从后端配置的地址下载 authlib-injector。
     *
     * @throws IOException 当 authlib-injector 下载失败时抛出
     */
    private static void downloadAuthlibInjector() throws IOException {
        HttpRequester.Response response = HttpConnectionBuilder
                .create(HttpRequester.newURL(LauncherBackendClient.authlibInjectorUrl()))
                .method(HttpConnectionBuilder.Method.GET)
                .request();

        // Only a status below 400 with a non-empty body is written.
        if (response.code() >= 400 || response.data().length == 0) {
            throw new IOException("Could not download authlib-injector.");
        }

        writeAtomically(response.data());
    }

    /**
     * 从随应用分发的内置 authlib-injector 资源中写入文件。
     *
     * @throws IOException 当 authlib-injector 无法提取时抛出
     */
    private static void extractBundledAuthlibInjector() throws IOException {
        // The leading slash makes the path absolute from the classpath root, and a missing
        // resource gives null.
        try (InputStream jarStream = AuthlibInjectorManager.class.getResourceAsStream(bundledAuthlibResourcePath)) {
            if (jarStream == null) {
                throw new IOException("Bundled authlib-injector resource is missing.");
            }

            byte[] data = jarStream.readAllBytes();
            if (data.length == 0) {
                throw new IOException("Bundled authlib-injector resource is empty.");
            }

            writeAtomically(data);
        }
    }

    private static void writeAtomically(byte[] data) throws IOException {
        // The jar is written through a temp file created beside it rather than written directly.
        Path temporaryFile = AtomicFileSupport.createSiblingTempFile(authlibJar.toPath(), ".tmp");
        try {
            Files.write(temporaryFile, data);
            AtomicFileSupport.replace(temporaryFile, authlibJar.toPath());
        } finally {
            // Runs whether the write or the replace fails, removing any leftover temp file.
            Files.deleteIfExists(temporaryFile);
        }
    }
}
