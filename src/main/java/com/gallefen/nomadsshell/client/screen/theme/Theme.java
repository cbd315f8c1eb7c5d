package com.gallefen.nomadsshell.client.screen.theme;

import com.gallefen.nomadsshell.config.OverlayConfig;

import net.minecraft.resources.ResourceLocation;

/**
 * Tema helper metodu. OverlayConfig.getUiTheme() değerine göre:
 *   0 / other → Dark
 *   1         → Light
 *   2         → Vanilla
 *
 * Asset path convention:
 *   textures/gui/dark/*.png     → karanlık tema
 *   textures/gui/light/*.png    → açık + vanilla
 */
public final class Theme {

    private Theme() {}

    /** Açık tema (Light veya Vanilla). Dark için false. */
    public static boolean isLight() {
        // Values 1 and 2 are light and every other value, negative or out of range included, falls
        // back to dark. The config is read twice, so a change between the two reads can mix
        // themes.
        return OverlayConfig.getUiTheme() == 1 || OverlayConfig.getUiTheme() == 2;
    }

    /** Vanilla modunda mı? */
    public static boolean isVanilla() {
        // Vanilla also counts as light in isLight, so every colour method must test isVanilla
        // first or vanilla would get the light palette.
        return OverlayConfig.getUiTheme() == 2;
    }

    // ── Renkler ────────────────────────────────────────────────

    /** Widget başlık barı arka plan. */
    public static int titleBarBg() {
        // Checking vanilla before isLight is required here and in each method below, since isLight
        // is also true for theme 2.
        if (isVanilla()) return 0xFFC6C6C6;
        return isLight() ? 0xFFF2F2F2 : 0xFF1F2024;
    }

    /** Widget başlık barı alt çizgi (1px). */
    public static int titleBarBorder() {
        if (isVanilla()) return 0xFF8B8B8B;
        return isLight() ? 0xFFE0E0E0 : 0xFF3A3C43;
    }

    /** Panel başlık metni. */
    public static int titleText() {
        if (isVanilla()) return 0xFF404040;
        return isLight() ? 0xFF1A1A1A : 0xFFF0F0F0;
    }

    /** Panel içi hint metni (ipuçları, opsiyonel açıklamalar). */
    public static int hintText() {
        if (isVanilla()) return 0xFF6E6E6E;
        return isLight() ? 0xFF6B6B6B : 0xFF8A8A8A;
    }

    /** Genişletilmiş panel içerik arka planı. */
    public static int contentBg() {
        if (isVanilla()) return 0xFFC6C6C6;
        return isLight() ? 0xFFFFFFFF : 0xFF1B1C20;
    }

    /** İçerik panelinin üst çizgisi. */
    public static int contentTopLine() {
        if (isVanilla()) return 0xFF8B8B8B;
        return isLight() ? 0xFFE6E6E6 : 0xFF3A3C43;
    }

    /** Fullscreen overlay arka planı (yarı saydam siyah). */
    public static int overlayDim() {
        // Every theme uses the same colour here: alpha 0xC0 is 192 of 255, roughly 75% opacity.
        return 0xC0000000;
    }

    /** Panel arka planı. */
    public static int panelBg() {
        if (isVanilla()) return 0xFF8B8B8B;
        return isLight() ? 0xFFF7F7F7 : 0xFF2D2D30;
    }

    /** Panel çerçeve rengi. */
    public static int panelBorder() {
        if (isVanilla()) return 0xFF8B8B8B;
        // Dark and vanilla share 0xFF8B8B8B here; only light differs.
        return isLight() ? 0xFFCACACA : 0xFF8B8B8B;
    }

    /** Varsayılan buton arka planı. */
    public static int buttonBg(boolean hover) {
        if (isVanilla()) return hover ? 0xFFC5C5C5 : 0xFF8B8B8B;
        if (isLight()) return hover ? 0xFFE7E7E7 : 0xFFDCDCDC;
        return hover ? 0xFF4A4A4A : 0xFF3A3A3A;
    }

    // ── Text ───────────────────────────────────────────────────

    /** Birincil metin (başlık, etiket). Light'ta siyah, dark'ta beyaz. */
    public static int textPrimary() {
        if (isVanilla()) return 0xFF404040;
        return isLight() ? 0xFF000000 : 0xFFFFFFFF;
    }

    /** İkincil metin (hint, açıklama). Açıkta koyu gri, karanlıkta açık gri. */
    public static int textSecondary() {
        if (isVanilla()) return 0xFF6E6E6E;
        return isLight() ? 0xFF444444 : 0xFFCCCCCC;
    }

    // ── Panel arkası metin ─────────────────────────────────────

    /**
     * Opak panel arkaplanı üzerindeki başlık/etiket rengi. Dark ve
     * Vanilla'da beyaz, Light'ta siyah.
     */
    public static int textOnPanel() {
        // Vanilla gets white here even though its other text colours are dark grey, because the
        // vanilla panel background is the darker 0xFF8B8B8B.
        if (isVanilla()) return 0xFFFFFFFF;
        return isLight() ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * İçerik paneli üzerindeki etiket rengi. Dark'ta beyaz, Light'ta
     * siyah, Vanilla'da koyu gri.
     */
    public static int textOnContent() {
        if (isVanilla()) return 0xFF404040;
        return isLight() ? 0xFF000000 : 0xFFFFFFFF;
    }

    // ── Slot çerçevesi / arka plan ─────────────────────────────

    /** Slot çerçeve rengi. */
    public static int slotBorder() {
        if (isVanilla()) return 0xFF4F4F4F;
        return isLight() ? 0xFFE0E0E0 : 0xFF565656;
    }

    /** Boş slot dolgu. */
    public static int slotFill() {
        if (isVanilla()) return 0xFF8B8B8B;
        return isLight() ? 0xFFFFFFFF : 0xFF373737;
    }

    /** Slot üzeri hover dolgu (mouse altındayken). */
    public static int slotHoverFill() {
        if (isVanilla()) return 0xFFC5C5C5;
        return isLight() ? 0xFFEAEAEA : 0xFF505050;
    }

    // ── Asset yolu ─────────────────────────────────────────────

    /**
     * Tema'ya göre asset yolu üret. Dark → /gui/dark/, Light/Vanilla →
     * /gui/light/.
     */
    public static ResourceLocation icon(String name16) {
        // Vanilla and light both resolve to the "light" folder, so only theme values other than 1
        // and 2 load dark assets. For example, name16 "trash" in dark gives
        // textures/gui/dark/trash.png.
        String folder = isVanilla() ? "light" : (isLight() ? "light" : "dark");
        return ResourceLocation.fromNamespaceAndPath("nomadsshell",
            "textures/gui/" + folder + "/" + name16 + ".png");
    }
}
