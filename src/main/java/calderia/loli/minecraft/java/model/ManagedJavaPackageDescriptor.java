package calderia.loli.minecraft.java.model;

/**
 * 后端托管 Java manifest 的分发包条目。
 *
 * <p>该对象只描述下载来源、归档类型和完整性校验值。</p>
 */
public record ManagedJavaPackageDescriptor(String name, String downloadUrl, String sha256, String archiveType) {

    /**
     * 返回下载临时文件使用的扩展名。
     *
     * <p>归档类型中的 {@code /} 会被替换为 {@code -}。</p>
     *
     * @return 以点开头的归档扩展名，例如 {@code .zip}
     */
    public String archiveExtension() {
        return "." + archiveType.replace('/', '-');
    }
}
