package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.AnvilSlotInteractionPacket;
import com.gallefen.nomadsshell.network.AnvilSyncPacket;
import com.gallefen.nomadsshell.network.MoveItemToShellPacket;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Anvil overlay widget. It mirrors the server's anvil slots and shows them in one of three views:
 * compact 36x36, idle logo, or the full slot row. Slot state always comes from server sync or
 * shell data, and every change goes out as a packet. The widget never moves items itself.
 */
public class AnvilWidget extends LockableWidget {

    private static final int TITLE_BAR_HEIGHT = 12;
    private static final int SLOT_SIZE = 16;
    private static final int SLOT_STEP = 18;
    private static final int PANEL_PADDING = 6;
    private static final int GAP_SLOT_TO_ARROW = 8;
    private static final int ARROW_WIDTH = 18;
    private static final int GAP_ARROW_TO_RESULT = 8;

    private ItemStack inputItem = ItemStack.EMPTY;
    private ItemStack materialItem = ItemStack.EMPTY;
    private ItemStack resultItem = ItemStack.EMPTY;

    private int repairCost = 0;
    private String renameText = "";
    private boolean isRenaming = false;

    private int renameFieldX = 0;
    private int renameFieldY = 0;
    private int renameFieldWidth = 0;

    private boolean isFocused = false;

    private float animationTime = 0.0f;

    /* ======= LOGO MODE ======= */
    private boolean logoMode = false;

    /* collapse support */
    private boolean collapsed = false;
    // logo moddayken collapse'ı geçici olarak genişletmek için
    private boolean tempExpanded = false;

    /**
     * A stored value of 0 counts as "not set" and falls back to the caller's default. Because of
     * this, a widget dragged to exactly x = 0 reopens at the default x.
     */
    private static int loadPositionX(int defaultX) {
        int configX = OverlayConfig.ANVIL_X.get();
        return configX != 0 ? configX : defaultX;
    }

    /**
     * Same rule as loadPositionX: a stored 0 means "use the default", so y = 0 can't be kept.
     */
    private static int loadPositionY(int defaultY) {
        int configY = OverlayConfig.ANVIL_Y.get();
        return configY != 0 ? configY : defaultY;
    }

    @Override
    protected String getContextMenuLabel() {
        boolean imageEnabled = OverlayConfig.ANVIL_USE_IMAGE_MODE.get();
        // Translated label for toggling image-mode for this widget
        return imageEnabled
                ? Component.translatable("nomadsshell.ui.move_all_disable").getString()
                : Component.translatable("nomadsshell.ui.move_all_enable").getString();
    }

    /**
     * Index 0 sends one move-to-shell packet for each non-empty slot, in the order result, input,
     * material. Index 1 flips image mode and saves it at once, so the label from
     * getContextMenuLabel changes on the next open.
     */
    @Override
    protected void handleContextMenuAction(int index) {
        if (index == 0) {
            // Move items back to shell
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;

            if (!resultItem.isEmpty()) {
                PacketDistributor.sendToServer(
                    new MoveItemToShellPacket(MoveItemToShellPacket.WidgetType.ANVIL, MoveItemToShellPacket.SlotType.OUTPUT));
            }
            if (!inputItem.isEmpty()) {
                PacketDistributor.sendToServer(
                    new MoveItemToShellPacket(MoveItemToShellPacket.WidgetType.ANVIL, MoveItemToShellPacket.SlotType.INPUT));
            }
            if (!materialItem.isEmpty()) {
                PacketDistributor.sendToServer(
                    new MoveItemToShellPacket(MoveItemToShellPacket.WidgetType.ANVIL, MoveItemToShellPacket.SlotType.MATERIAL));
            }

        } else if (index == 1) {
            // Toggle image-mode for anvil widget
            boolean enabled = OverlayConfig.ANVIL_USE_IMAGE_MODE.get();
            OverlayConfig.ANVIL_USE_IMAGE_MODE.set(!enabled);
            OverlayConfig.SPEC.save();
        }
    }

    // Shell'den input item yükle (client data için)
    private ItemStack loadInputFromshell() {
        // Sunucudan gelen data varsa onu kullan
        ItemStack clientData = AnvilSyncPacket.AnvilClientData.getInputItem();
        if (!clientData.isEmpty()) {
            return clientData;
        }
        
        // Yoksa shell verisinden yükle (fallback)
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            return WidgetDataHelper.getAnvilInputItem(mc.player);
        }
        return ItemStack.EMPTY;
    }

    private ItemStack loadMaterialFromshell() {
        // Sunucudan gelen data varsa onu kullan
        ItemStack clientData = AnvilSyncPacket.AnvilClientData.getMaterialItem();
        if (!clientData.isEmpty()) {
            return clientData;
        }
        
        // Yoksa shell verisinden yükle (fallback)
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            return WidgetDataHelper.getAnvilMaterialItem(mc.player);
        }
        return ItemStack.EMPTY;
    }

    private ItemStack loadResultFromshell() {
        // Sunucudan gelen data varsa onu kullan
        ItemStack clientData = AnvilSyncPacket.AnvilClientData.getResultItem();
        if (!clientData.isEmpty()) {
            return clientData;
        }
        
        // Yoksa shell verisinden yükle (fallback)
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            return WidgetDataHelper.getAnvilResultItem(mc.player);
        }
        return ItemStack.EMPTY;
    }

    /**
     * A synced cost of 0 is treated the same as "no data", so a real cost of 0 still falls back to
     * the shell value.
     */
    private int loadRepairCostFromshell() {
        // Sunucudan gelen data varsa onu kullan
        int clientData = AnvilSyncPacket.AnvilClientData.getRepairCost();
        if (clientData > 0) {
            return clientData;
        }
        
        // Yoksa shell verisinden yükle (fallback)
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            return WidgetDataHelper.getAnvilRepairCost(mc.player);
        }
        return 0;
    }

    /**
     * An empty synced name falls back to the shell name, so clearing the name on the server can
     * show the old shell name again.
     */
    private String loadRenameTextFromshell() {
        // Sunucudan gelen data varsa onu kullan
        String clientData = AnvilSyncPacket.AnvilClientData.getRenameText();
        if (!clientData.isEmpty()) {
            return clientData;
        }
        
        // Yoksa shell verisinden yükle (fallback)
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            return WidgetDataHelper.getAnvilRenameText(mc.player);
        }
        return "";
    }

    private void savePositionToConfig() {
        OverlayConfig.ANVIL_X.set(getX());
        OverlayConfig.ANVIL_Y.set(getY());
        OverlayConfig.SPEC.save();
    }

    private void savePinStateToConfig() {
        OverlayConfig.ANVIL_PINNED.set(isPinned());
        OverlayConfig.SPEC.save();
    }

    /* ---- persistence helpers ---- */
    private void saveExpandedStateToConfig() {
        // save config
        OverlayConfig.SPEC.save();
    }

    /**
     * Config position, pin and collapse state override the passed values. The slots start empty
     * and are filled by the first tick after the server answers the request below.
     */
    public AnvilWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.anvil"), font, WidgetUnlockSystem.WidgetType.ANVIL, menu);
        // Initialize with empty items until shell data is loaded
        this.inputItem = ItemStack.EMPTY;
        this.materialItem = ItemStack.EMPTY;
        this.resultItem = ItemStack.EMPTY;
        this.repairCost = 0;
        this.renameText = "";
        
        // Load pinned state from config
        this.isPinned = OverlayConfig.ANVIL_PINNED.get();
        this.collapsed = OverlayConfig.ANVIL_COLLAPSED.get();
        
        // Sunucudan shell verisini iste
        requestInitialDataFromServer();
    }
    
    /**
     * An empty PUT_ITEM on the input slot serves as the request for the server to send anvil data.
     * Nothing goes out while there is no player, so nothing is requested before the player exists.
     */
    private void requestInitialDataFromServer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // Boş bir PUT_ITEM paketiyle sunucudan veri iste
            PacketDistributor.sendToServer(
                new AnvilSlotInteractionPacket(
                    AnvilSlotInteractionPacket.SlotType.INPUT,
                    AnvilSlotInteractionPacket.ActionType.PUT_ITEM,
                    ItemStack.EMPTY,
                    ""
                )
            );
        }
    }

    /**
     * Anvil için genişletilmiş içerik yok — tüm arayüz ana gövdede çizilir.
     */
    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty: anvil UI rendered in renderMainContent
    }

    /**
     * Gövde render: Başlık drawTopBar ile üzerinde yazı olmadan çizdiriliyor.
     * Hem idle logo görünümü hem de aktif anvil arayüzü burada çizilir.
     */
    @Override
    protected void renderMainContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: top bar, then the tint, then the content, then the context menu last so it
        // sits above the slots. Everything is pushed to z = 80 and must be popped on every return
        // path below.
        animationTime += partialTick;

        /* ---------- HESAPLAMALAR (getX/getY kullan) ---------- */
        final int x = getX();
        final int y = getY();

        // Compact (collapsed) mode takes precedence over image-dashboard (logo) mode.
        // This ensures the anvil shows a 36x36 collapsed panel with a logo icon instead
        // of the large image logo when idle + collapsed.
        boolean imageEnabled = OverlayConfig.ANVIL_USE_IMAGE_MODE.get();
        // logoMode signals that the widget content shows the logo while idle
        logoMode = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.ANVIL);
        // When the logo shows over a collapsed widget, any temporary expansion ends, and the
        // widget goes back to compact.
        if (collapsed && logoMode) {
            // If widget is collapsed, ensure temp-expand is reset when logo shows
            tempExpanded = false;
        }

        /* ---------- COLLAPSED (compact) RENDER ---------- */
        boolean compact = isCompactActive();
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0, 0, 80);

        // Compact layout: the panel is 36 - 12 = 24 high, so the 16 px icon sits at y + 12 + 4 and
        // x + 10.
        if (compact) {
            // Keep same compact size as other widgets
            int COMPACT_SIZE = 36;
            // compact mode renders only a logo icon
            this.width = COMPACT_SIZE;
            this.height = COMPACT_SIZE;

            // draw top bar as usual (full width)
            drawTopBar(guiGraphics, x, y, this.width);

            // panel inner area (below top bar)
            int panelX = x;
            int panelY = y + TITLE_BAR_HEIGHT;
            int panelW = this.width;
            int panelH = this.height - TITLE_BAR_HEIGHT;

            // background
            guiGraphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, Theme.panelBg());

            // hover tint for top bar (and unified drag)
            boolean overTitle = (mouseX >= x && mouseX <= x + this.width && mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT);
            // Hovering the title or dragging lightens the bar in dark themes and darkens it in
            // light themes. The colours have about 19% alpha.
            if (overTitle || isDragging()) {
                int accentOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
                guiGraphics.fill(x, y, x + this.width, y + TITLE_BAR_HEIGHT, accentOverlay);
            }

            // center the anvil icon instead of rendering slots
            int slotX = x + (this.width - SLOT_SIZE) / 2;
            int slotY = y + TITLE_BAR_HEIGHT + (panelH - SLOT_SIZE) / 2;

            // Render icon only (anvil)
            renderLogoIcon(guiGraphics, slotX, slotY);

            // context menu (still available in compact mode)
            if (showContextMenu) {
                renderContextMenu(guiGraphics, mouseX, mouseY);
            }

            // The early return must pop the pose pushed above, or the matrix stack is left
            // unbalanced.
            guiGraphics.pose().popPose();
            return;
        }

        Layout l = computeLayout(x, y);

        // draw top bar (background + bottom border) — no centered title text
        drawTopBar(guiGraphics, x, y, l.panelW);

        // Notice: hover/dragging tint applied also in logo-mode
        boolean overTitleFull = (mouseX >= x && mouseX <= x + l.panelW && mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT);
        if (overTitleFull || isDragging()) {
            int accentOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            guiGraphics.fill(x, y, x + l.panelW, y + TITLE_BAR_HEIGHT, accentOverlay);
        }

        // Use computed layout dimensions for the visible widget size
        this.width = l.panelW;
        this.height = l.panelH;

        // Determine if mouse is over the main body
        boolean overOverlay = (mouseX >= x && mouseX <= x + l.panelW && mouseY >= y && mouseY <= y + l.panelH);

        // logo-mode: draw anvil logo when idle and not hovered, and only if image-dashboard mode enabled
        if (logoMode && !overOverlay) {
            // Content fill
            int contentX = x;
            int contentY = y + TITLE_BAR_HEIGHT;
            int contentW = l.panelW;
            int contentH = l.panelH - TITLE_BAR_HEIGHT;
            guiGraphics.fill(contentX, contentY, contentX + contentW, contentY + contentH, Theme.panelBg());

            // Centered logo icon
            int iconX = x + (l.panelW - 16) / 2;
            int iconY = y + TITLE_BAR_HEIGHT + (contentH - 16) / 2;
            renderLogoIcon(guiGraphics, iconX, iconY);

            if (showContextMenu) renderContextMenu(guiGraphics, mouseX, mouseY);

            // Pop before returning, for the same reason as in the compact branch.
            guiGraphics.pose().popPose();
            return;
        }

        // Normal rendering - üst barın altındaki alan fill ediliyor
        {
            int contentX = x;
            int contentY = y + TITLE_BAR_HEIGHT;
            int contentW = l.panelW;
            int contentH = l.panelH - TITLE_BAR_HEIGHT;
            guiGraphics.fill(contentX, contentY, contentX + contentW, contentY + contentH, Theme.panelBg());
        }

        // subtle light tint on top of fill, if dark theme
        if (!Theme.isLight()) {
            int gx = x;
            int gy = y + TITLE_BAR_HEIGHT;
            int gw = l.panelW;
            int gh = l.panelH - TITLE_BAR_HEIGHT;
            guiGraphics.fill(gx, gy, gx + gw, gy + gh, 0x12FFFFFF);
        }

        drawAnvilInterface(guiGraphics, l, mouseX, mouseY);

        // render context menu via Lockable base
        if (showContextMenu) {
            renderContextMenu(guiGraphics, mouseX, mouseY);
        }

        // pop the translate we pushed at draw start
        guiGraphics.pose().popPose();
    }

    /**
     * If blitting the texture throws, a grey 14x14 square with a 12x12 inner fill is drawn in its
     * place, so the panel still shows something.
     */
    private void renderLogoIcon(GuiGraphics guiGraphics, int iconX, int iconY) {
        // Try to render the anvil icon texture; fallback to a draw
        ResourceLocation tex = Theme.icon("anvil");
        try {
            // Attempt to blit texture (will throw if missing)
            guiGraphics.blit(tex, iconX, iconY, 0.0f, 0.0f, 16, 16, 16, 16);
        } catch (Throwable t) {
            // Fallback: simple square
            int c = 0xFFAAAAAA;
            guiGraphics.fill(iconX + 2, iconY + 2, iconX + 14, iconY + 14, Theme.panelBg());
            guiGraphics.fill(iconX + 1, iconY + 1, iconX + 15, iconY + 15, c);
        }
    }

    /**
     * The plus sign sits 4 px right of the input slot. The red cross overlays the arrow when there
     * is input but no result. Slot coordinates come from computeLayout, so the drawing and the
     * click tests share the same numbers.
     */
    private void drawAnvilInterface(GuiGraphics guiGraphics, Layout l, int mouseX, int mouseY) {
        // ---- Input slot ----
        drawSlotBackground(guiGraphics, l.inputX, l.inputY);
        if (!inputItem.isEmpty()) {
            guiGraphics.renderItem(inputItem, l.inputX, l.inputY);
            if (!inputItem.isEmpty() && inputItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, inputItem, l.inputX, l.inputY);
            }
        }
        
        // ---- Material slot ----
        drawSlotBackground(guiGraphics, l.materialX, l.materialY);
        if (!materialItem.isEmpty()) {
            guiGraphics.renderItem(materialItem, l.materialX, l.materialY);
            if (!materialItem.isEmpty() && materialItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, materialItem, l.materialX, l.materialY);
            }
        }

        // Draw plus sign between input and material slots (aligned with slot centers)
        int plusX = l.inputX + SLOT_SIZE + 4;
        int plusY = l.inputY + 2;
        drawPlusSign(guiGraphics, plusX, plusY);

        // Draw anvil-like arrow between material and result
        drawAnvilArrow(guiGraphics, l.arrowX, l.arrowY);

        // ---- Result slot ----
        drawSlotBackground(guiGraphics, l.resultX, l.resultY);
        if (!resultItem.isEmpty()) {
            guiGraphics.renderItem(resultItem, l.resultX, l.resultY);
            if (!resultItem.isEmpty() && resultItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, resultItem, l.resultX, l.resultY);
            }
        }

        // Show red cross if input exists but no result
        if (!inputItem.isEmpty() && resultItem.isEmpty()) {
            drawRedCross(guiGraphics, l.arrowX, l.arrowY);
        }

        // Draw repair cost to the right of the result slot (always inside panel)
        renderCost(guiGraphics, l);

        // Draw rename field below slots inside panel (no title UI)
        drawRenameField(guiGraphics, l);
    }

    /**
     * The border is 1 px outside the 16x16 item area, so the outlined slot spans 18 px, which
     * matches SLOT_STEP.
     */
    private void drawSlotBackground(GuiGraphics guiGraphics, int x, int y) {
        int slotBorder = Theme.slotBorder();
        int slotFill = Theme.slotFill();
        // border
        guiGraphics.fill(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1, slotBorder);
        // fill
        guiGraphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, slotFill);
    }

    /**
     * Stores the field bounds for isMouseOverRenameField. Clicks only hit the field after one
     * frame has drawn it; before that the bounds are 0,0,0. The width runs from the input slot to
     * the end of the material slot: 38 + 16 = 54 px.
     */
    private void drawRenameField(GuiGraphics guiGraphics, Layout l) {
        // Rename field spans from the input slot to the end of the material slot
        int fieldX = l.inputX;
        int fieldY = l.inputY + SLOT_SIZE + 6;
        int fieldWidth = (l.materialX + SLOT_SIZE) - l.inputX;

        this.renameFieldX = fieldX;
        this.renameFieldY = fieldY;
        this.renameFieldWidth = fieldWidth;

        boolean hasInputItem = !inputItem.isEmpty();
        int borderColor = hasInputItem ? Theme.slotBorder() : 0xFF666666;
        int fillColor = hasInputItem ? Theme.slotFill() : 0xFF333333;

        guiGraphics.fill(fieldX - 1, fieldY - 1, fieldX + fieldWidth + 1, fieldY + font.lineHeight + 1, borderColor);
        guiGraphics.fill(fieldX, fieldY, fieldX + fieldWidth, fieldY + font.lineHeight, fillColor);

        String displayText;
        int textColor;
        // The trailing underscore is the caret, and it is shown only while editing. Without input,
        // the text is greyed and a hint is shown in place of an empty name.
        if (isFocused && isRenaming) {
            displayText = renameText + "_";
            textColor = Theme.textOnPanel();
        } else {
            if (renameText.isEmpty()) {
                if (hasInputItem) {
                    displayText = Component.translatable("nomadsshell.ui.rename_item").getString();
                } else {
                    displayText = Component.translatable("nomadsshell.ui.place_item_to_rename").getString();
                }
                textColor = 0xFF808080;
            } else {
                displayText = renameText;
                textColor = hasInputItem ? Theme.textOnPanel() : 0xFF666666;
            }
        }

        // Text wider than the field minus 2 px padding on each side is cut to that width and "..."
        // is appended. The ellipsis can run past the field edge.
        if (font.width(displayText) > fieldWidth - 4) {
            displayText = font.plainSubstrByWidth(displayText, fieldWidth - 4) + "...";
        }

        guiGraphics.drawString(font, displayText, fieldX + 2, fieldY + 1, textColor);
    }

    private void drawPlusSign(GuiGraphics guiGraphics, int x, int y) {
        int plusColor = Theme.textOnPanel();
        // Horizontal line
        guiGraphics.fill(x + 3, y + 7, x + 11, y + 9, plusColor);
        // Vertical line
        guiGraphics.fill(x + 6, y + 4, x + 8, y + 12, plusColor);
    }

    private void drawAnvilArrow(GuiGraphics guiGraphics, int x, int y) {
        int arrowColor = Theme.textOnPanel();
        // Arrow body
        guiGraphics.fill(x, y + 3, x + 12, y + 5, arrowColor);
        // Arrow head
        guiGraphics.fill(x + 12, y + 0, x + 12, y + 1, arrowColor);
        guiGraphics.fill(x + 12, y + 1, x + 13, y + 2, arrowColor);
        guiGraphics.fill(x + 12, y + 2, x + 14, y + 3, arrowColor);
        guiGraphics.fill(x + 12, y + 3, x + 15, y + 4, arrowColor);
        guiGraphics.fill(x + 12, y + 4, x + 15, y + 5, arrowColor);
        guiGraphics.fill(x + 12, y + 5, x + 14, y + 6, arrowColor);
        guiGraphics.fill(x + 12, y + 6, x + 13, y + 7, arrowColor);
        guiGraphics.fill(x + 12, y + 7, x + 12, y + 8, arrowColor);
    }

    private void drawRedCross(GuiGraphics guiGraphics, int x, int y) {
        int crossColor = 0xFFFF0000;
        guiGraphics.fill(x + 2, y + 2, x + 4, y + 4, crossColor);
        guiGraphics.fill(x + 10, y + 2, x + 12, y + 4, crossColor);
        guiGraphics.fill(x + 2, y + 10, x + 4, y + 12, crossColor);
        guiGraphics.fill(x + 10, y + 10, x + 12, y + 12, crossColor);
    }

    /**
     * Nothing is drawn for a cost of 0 or less. Colour order: 40 or more is always red; with no
     * result it is grey; otherwise orange when levels are short and green when they are enough.
     */
    private void renderCost(GuiGraphics guiGraphics, Layout l) {
        if (repairCost <= 0) return;

        // The label starts 4 px right of the result slot. With the default layout that is x + 114,
        // and the panel is 134 wide, so long costs get close to the edge.
        int x = l.resultX + SLOT_SIZE + 4;
        int y = l.resultY + (SLOT_SIZE - font.lineHeight) / 2;

        Minecraft mc = Minecraft.getInstance();
        boolean hasEnoughXP = mc.player != null && mc.player.experienceLevel >= repairCost;

        String costText = repairCost + " XP";
        int textWidth = font.width(costText);

        // Always place inside panel; smaller overlay tint for contrast
        guiGraphics.fill(x - 2, y - 1, x + textWidth + 2, y + font.lineHeight + 1, 0x80000000);

        int textColor;
        if (repairCost >= 40) textColor = 0xFFFF5555;
        else if (resultItem.isEmpty()) textColor = 0xFF808080;
        else if (!hasEnoughXP) textColor = 0xFFFFAA00;
        else textColor = 0xFF00FF00;

        guiGraphics.drawString(font, costText, x, y, textColor);
    }

    /** Panel üst barını Theme kullanarak çizer */
    private void drawTopBar(GuiGraphics g, int x, int y, int w) {
        g.fill(x, y, x + w, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());
        g.fill(x, y + TITLE_BAR_HEIGHT - 1, x + w, y + TITLE_BAR_HEIGHT, Theme.titleBarBorder());
    }

    /* ---- Layout (panel coordinates) ---- */
    private static class Layout {
        int panelX, panelY, panelW, panelH;
        int inputX, inputY;
        int materialX, materialY;
        int arrowX, arrowY;
        int resultX, resultY;
    }

    /**
     * Worked numbers: slotW = 50 + 14 + 8 = 72, panelW = 6 + 72 + 8 + 18 + 8 + 16 + 6 = 134.
     * panelH = 52 + font.lineHeight, which is 61 for a 9 px font. Material is at input + 38, the
     * arrow at input + 62, and the result at input + 88.
     */
    private Layout computeLayout(int x, int y) {
        Layout l = new Layout();
        // panel coords == widget coords (no translate)
        l.panelX = x;
        l.panelY = y;

        int plusSignWidth = 14;
        int plusSignGap = 4;
        int slotW = 50 + plusSignWidth + plusSignGap * 2;
        l.panelW = PANEL_PADDING + slotW + GAP_SLOT_TO_ARROW + ARROW_WIDTH + GAP_ARROW_TO_RESULT + SLOT_SIZE + PANEL_PADDING;
        l.panelH = TITLE_BAR_HEIGHT + PANEL_PADDING + SLOT_SIZE + PANEL_PADDING + (font.lineHeight) + PANEL_PADDING + PANEL_PADDING;

        l.inputX = x + PANEL_PADDING;
        l.inputY = y + TITLE_BAR_HEIGHT + PANEL_PADDING;

        l.materialX = l.inputX + SLOT_SIZE + plusSignWidth + plusSignGap * 2;
        l.materialY = l.inputY;

        int centerY = l.inputY + SLOT_SIZE / 2;

        l.arrowX = l.materialX + SLOT_SIZE + GAP_SLOT_TO_ARROW;
        // The arrow is drawn 8 px tall, so centerY - 4 centres it on the slot row.
        l.arrowY = centerY - 4; // arrow height 8

        l.resultX = l.arrowX + ARROW_WIDTH + GAP_ARROW_TO_RESULT;
        l.resultY = centerY - SLOT_SIZE / 2;

        return l;
    }

    /**
     * Compact only applies while collapsed. A click can expand it temporarily, but once the idle
     * timeout hits in image mode it returns to compact, whatever tempExpanded says.
     */
    private boolean isCompactActive() {
        if (!collapsed) return false;
        boolean imageEnabled = OverlayConfig.ANVIL_USE_IMAGE_MODE.get();
        boolean timedOut = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.ANVIL);
        if (tempExpanded && !timedOut) return false;
        return true;
    }

    // Client tick'te veri güncellemesi
    public void tick() {
        if (!isUnlocked()) return;
        
        // Shell'den veriyi yeniden yükle (sunucudan gelen data'yı kontrol et)
        syncFromshellData();
        
        // Update size based on compact state
        if (isCompactActive()) {
            this.width = 36;
            this.height = 36;
        } else {
            Layout l = computeLayout(getX(), getY());
            this.width = l.panelW;
            this.height = l.panelH;
        }
    }
    
    // Sunucudan gelen shell verisi ile senkronize et
    private void syncFromshellData() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            ItemStack newInput = loadInputFromshell();
            ItemStack newMaterial = loadMaterialFromshell();
            ItemStack newResult = loadResultFromshell();
            int newRepairCost = loadRepairCostFromshell();
            String newRenameText = loadRenameTextFromshell();
            
            // Sadece değişiklik varsa güncelle
            if (!itemStacksEqual(inputItem, newInput)) {
                inputItem = newInput;
                // Input item değiştiğinde isim alanını güncelle
                if (!isFocused && !isRenaming) {
                    if (!newInput.isEmpty()) {
                        renameText = newInput.getHoverName().getString();
                        // Sunucuya isim bilgisini gönder
                        sendRenameTextToServer();
                    } else {
                        renameText = "";
                        // Sunucuya isim bilgisini gönder
                        sendRenameTextToServer();
                    }
                }
            }
            if (!itemStacksEqual(materialItem, newMaterial)) {
                materialItem = newMaterial;
            }
            if (!itemStacksEqual(resultItem, newResult)) {
                resultItem = newResult;
            }
            if (this.repairCost != newRepairCost) {
                this.repairCost = newRepairCost;
            }
            if (!this.renameText.equals(newRenameText) && !isFocused && !isRenaming) {
                this.renameText = newRenameText;
            }
        }
    }

    // ItemStack eşitlik kontrolü
    private static boolean itemStacksEqual(ItemStack a, ItemStack b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        if (a.isEmpty() || b.isEmpty()) return false;
        return ItemStack.isSameItemSameComponents(a, b) && a.getCount() == b.getCount();
    }

    // Override drag handling to save position to config
    @Override
    protected void stopDragging() {
        super.stopDragging();
        savePositionToConfig();
    }

    // Override pin toggle to save to config
    @Override
    protected void togglePin() {
        super.togglePin();
        savePinStateToConfig();
    }

    // Override width/height properties to match computed layout (used when not compact)
    @Override
    public int getWidth() {
        if (isCompactActive()) return 36;
        Layout l = computeLayout(getX(), getY());
        return l.panelW;
    }

    @Override
    public int getHeight() {
        if (isCompactActive()) return 36;
        Layout l = computeLayout(getX(), getY());
        return l.panelH;
    }

    // LockableWidget'ten gelen mouse input handling
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Order matters: the context menu comes first, then the lock, then the collapse button,
        // then temporary expand, then the idle swallow, then title dragging, then rename, then
        // slots. Moving the idle check below the slots would let idle clicks change items.
        if (!isActive()) return false;

        // context menu açıksa onu öncelikli ele al (base LockableWidget)
        if (button == 0 && showContextMenu) {
            boolean handled = super.mouseClicked(mouseX, mouseY, button);
            if (handled) return true;
        }

        ItemStack shellStack = getshellStack();
        if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.ANVIL, shellStack)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        // Right-side collapse toggle button (left of pin)
        int pinX = x + w - 8 - 2;
        int pinY = y + 2;
        int collapseX = pinX - 8 - 2;
        int collapseY = pinY;
        boolean overCollapse = (mouseX >= collapseX && mouseX <= collapseX + 8 && mouseY >= collapseY && mouseY <= collapseY + 8);
        if (overCollapse && button == 0) {
            toggleCollapsed();
            return true;
        }

        // If collapsed, clicking the collapsed panel temporarily expands it
        if (collapsed && isCompactActive()) {
            boolean inside = (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h);
            if (inside && button == 0) {
                OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.ANVIL);
                tempExpanded = true;
                return true;
            }
        }

        Layout l = computeLayout(x, y);

        // IDLE mode (timed out): consume clicks inside widget and mark interaction
        if (OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.ANVIL)) {
            if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
                OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.ANVIL);
                return true;
            }
        }

        // Title/drag area
        if (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // When logo-mode is active and user clicked inside the panel -> mark activity and consume event
        boolean hoveredPanel = (mouseX >= x && mouseX <= x + l.panelW && mouseY >= y && mouseY <= y + l.panelH);
        if (logoMode && hoveredPanel) {
            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.ANVIL);
            return true;
        }

        // Rename field click
        if (isMouseOverRenameField(mouseX, mouseY) && !inputItem.isEmpty() && button == 0) {
            isRenaming = true;
            isFocused = true;
            sendRenameTextToServer();
            return true;
        }
        if (isFocused && !isMouseOverRenameField(mouseX, mouseY)) {
            isFocused = false;
            isRenaming = false;
            return true;
        }

        // Slot clicks
        if (isMouseOverSlot(mouseX, mouseY, l.inputX, l.inputY)) {
            handleSlotClick(AnvilSlotInteractionPacket.SlotType.INPUT, button, Screen.hasShiftDown());
            return true;
        }
        if (isMouseOverSlot(mouseX, mouseY, l.materialX, l.materialY)) {
            handleSlotClick(AnvilSlotInteractionPacket.SlotType.MATERIAL, button, Screen.hasShiftDown());
            return true;
        }
        if (isMouseOverSlot(mouseX, mouseY, l.resultX, l.resultY)) {
            handleSlotClick(AnvilSlotInteractionPacket.SlotType.RESULT, button, Screen.hasShiftDown());
            return true;
        }

        // overlay alanı içinde event'ı yut
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!isActive()) return false;

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        // Title/drag area
        if (isDragging() || (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w)) {
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }

        // overlay içindeki dragging event'leri yut
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!isActive()) return false;

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        // Title/drag area
        if (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w) {
            return super.mouseReleased(mouseX, mouseY, button);
        }

        // overlay içindeki mouse bırakışlarını yut
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While editing, Escape leaves without sending, and the last text sent by typing stays on
        // the server. E and B are consumed so they don't close the screen or trigger other
        // bindings while typing.
        if (isActive() && isUnlocked()) {
            if (isFocused && isRenaming) {
                if (keyCode == GLFW.GLFW_KEY_ENTER) {
                    isRenaming = false;
                    isFocused = false;
                    sendRenameTextToServer();
                    return true;
                } else if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                    isRenaming = false;
                    isFocused = false;
                    return true;
                } else if (keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == 8) {
                    // Backspace on empty text still sends the (empty) name.
                    if (!renameText.isEmpty()) {
                        renameText = renameText.substring(0, renameText.length() - 1);
                    }
                    sendRenameTextToServer();
                    return true;
                } else if (keyCode == GLFW.GLFW_KEY_E) {
                    return true; // E tuşunu yakala ve işlem yapma
                } else if (keyCode == GLFW.GLFW_KEY_B) {
                    return true; // B tuşunu yakala ve işlem yapma
                }
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (isActive() && isUnlocked()) {
            if (isFocused && isRenaming) {
                // Only printable ASCII 32 to 126 is accepted, up to 35 characters. Other
                // characters are still consumed so they don't leak to other handlers.
                if (renameText.length() < 35 && codePoint >= 32 && codePoint <= 126) {
                    renameText += codePoint;
                    sendRenameTextToServer();
                }
                return true;
            }
        }
        return false;
    }

    // Sunucuya rename text gönder
    private void sendRenameTextToServer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        PacketDistributor.sendToServer(
            new AnvilSlotInteractionPacket(
                AnvilSlotInteractionPacket.SlotType.INPUT,
                AnvilSlotInteractionPacket.ActionType.RENAME,
                ItemStack.EMPTY,
                renameText
            )
        );
    }

    private boolean isMouseOverSlot(double mouseX, double mouseY, int slotX, int slotY) {
        return mouseX >= slotX && mouseX <= slotX + SLOT_SIZE &&
               mouseY >= slotY && mouseY <= slotY + SLOT_SIZE;
    }

    private boolean isMouseOverRenameField(double mouseX, double mouseY) {
        return mouseX >= renameFieldX && mouseX <= renameFieldX + renameFieldWidth &&
               mouseY >= renameFieldY && mouseY <= renameFieldY + font.lineHeight;
    }

    /**
     * Taking the result is blocked client-side when the player's levels are below the cost, and it
     * then plays the anvil sound. Action mapping: left click puts the whole stack or takes all;
     * shift-left puts one or takes half; any other button takes half or puts one.
     */
    private void handleSlotClick(AnvilSlotInteractionPacket.SlotType slotType, int button, boolean isShiftDown) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        if (slotType == AnvilSlotInteractionPacket.SlotType.RESULT && !resultItem.isEmpty()) {
            boolean hasEnoughXP = mc.player.experienceLevel >= repairCost;
            if (!hasEnoughXP) return;

            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ANVIL_USE, 1.0F, 1.0F));
        }

        ItemStack carried = mc.player.containerMenu.getCarried();
        AnvilSlotInteractionPacket.ActionType actionType;
        if (button == 0) {
            if (!carried.isEmpty()) {
                if (isShiftDown) actionType = AnvilSlotInteractionPacket.ActionType.PUT_ONE;
                else actionType = AnvilSlotInteractionPacket.ActionType.PUT_ITEM;
            } else {
                if (isShiftDown) actionType = AnvilSlotInteractionPacket.ActionType.TAKE_HALF;
                else actionType = AnvilSlotInteractionPacket.ActionType.TAKE_ITEM;
            }
        } else {
            if (carried.isEmpty()) actionType = AnvilSlotInteractionPacket.ActionType.TAKE_HALF;
            else actionType = AnvilSlotInteractionPacket.ActionType.PUT_ONE;
        }

        // The carried stack and the current rename text travel with every slot action, so the
        // server can apply the name when the result is taken.
        PacketDistributor.sendToServer(new AnvilSlotInteractionPacket(slotType, actionType, carried, renameText));

        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 1.0F));
    }

    /**
     * A failed config save is ignored, so the toggle still works for this session.
     */
    private void toggleCollapsed() {
        collapsed = !collapsed;
        OverlayConfig.ANVIL_COLLAPSED.set(collapsed);
        try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
    }

    // override renderControlButtons to add collapse/expand button
    @Override
    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        // draw base control buttons first
        super.renderControlButtons(guiGraphics, mouseX, mouseY, currentWidth, currentHeight);

        int x = getX();
        int y = getY();
        int pinX = x + currentWidth - 8 - 2;
        int pinY = y + 2;

        // collapse button positioned to the left of the pin slot
        int collapseX = pinX - 8 - 2;
        int collapseY = pinY;
        boolean hovered = mouseX >= collapseX && mouseX <= collapseX + 8 && mouseY >= collapseY && mouseY <= collapseY + 8;

        // The button is drawn at z = 100, above the z = 80 content, so it stays visible over the
        // panel.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0, 0, 100);

        // draw background matching pin style
        guiGraphics.fill(collapseX, collapseY, collapseX + 8, collapseY + 8, Theme.buttonBg(hovered));

        ResourceLocation icon = Theme.icon(collapsed ? "expand" : "collapse");
        try {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(collapseX, collapseY, 0);
            // Scaled by half, so the 16x16 icon covers the 8x8 button.
            guiGraphics.pose().scale(0.5f, 0.5f, 1.0f);
            // draw 16x16 texture scaled down to 8x8
            guiGraphics.blit(icon, 0, 0, 0f, 0f, 16, 16, 16, 16);
            guiGraphics.pose().popPose();
        } catch (Throwable t) {
            int fg = Theme.isLight() ? 0xFF000000 : 0xFFFFFFFF;
            // fallback small square (fits 8x8)
            int pad = 2;
            guiGraphics.fill(collapseX + pad, collapseY + pad, collapseX + 8 - pad, collapseY + 8 - pad, fg);
        }

        guiGraphics.pose().popPose();
    }

    // Override drawWidgetBackground to paint the panel with Theme colors
    @Override
    protected void drawWidgetBackground(GuiGraphics guiGraphics, int currentWidth, int currentHeight) {
        int x = getX();
        int y = getY();

        // background fill and border
        guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, Theme.panelBg());
        // The panel is filled, then the border is filled 1 px larger, then the panel is filled
        // again over the inner area. The border colour is left showing only as a 1 px outline.
        guiGraphics.fill(x - 1, y - 1, x + currentWidth + 1, y + currentHeight + 1, Theme.panelBorder());

        // fill again so the border only shows around the edges
        guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, Theme.panelBg());
    }
}
