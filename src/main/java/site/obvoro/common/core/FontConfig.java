package site.obvoro.common.core;

/**
 * 报表所用字体：中文字体文件为 Debian 的文泉驿微米黑（fonts-wqy-microhei，由 scripts/services.sh 安装）
 */
public class FontConfig {
    /** 字体文件（TrueType 字体集的第一个字体），以 Identity-H 编码载入 */
    public static final String Alibaba_PuHuiTi = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc,0";
}
