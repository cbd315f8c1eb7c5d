package com.gallefen.nomadsshell.client.screen;

import com.gallefen.nomadsshell.client.screen.overlay.OverlayManager;
import com.gallefen.nomadsshell.client.screen.overlay.TrashBinWidget;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.init.ModKeyBindings;
import com.gallefen.nomadsshell.item.ShellTier;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.menu.ShellMenu;
import com.gallefen.nomadsshell.network.ThrowItemPacket;
import com.gallefen.nomadsshell.network.UpdateMemorizedSlotPacket;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class ShellScreen extends AbstractContainerScreen<ShellMenu> {
    private final ShellTier tier;
    private final int shellRows;
    private final int shellColumns;

    private float guiScale = 1.0f;
    private OverlayManager overlayManager;

    private TrashBinWidget trashBin;

    private double lastMouseX = 0;
    private double lastMouseY = 0;

    public ShellScreen(ShellMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.tier = menu.getTier();
        this.shellRows = tier.getRows();
        this.shellColumns = tier.getColumns();
    }

    @Override
    protected void init() {
        // Calculate responsive GUI scale based on screen size
        calculateResponsiveScale();

        super.init();

        // Initialize overlay system
        if (OverlayConfig.ENABLE_OVERLAY_FEATURES.get()) {
            overlayManager = new OverlayManager(this, this.font, (IShellMenu) this.menu);

            // Create all overlay widgets
            if (OverlayConfig.ENABLE_TRASH_BIN.get()) {
                this.trashBin = overlayManager.createTrashBin();
            }

            if (OverlayConfig.ENABLE_FURNACE.get()) {
                overlayManager.createFurnace();
            }

            // Create upgrade widgets only if unlocked for this shell
            ItemStack shellStack = this.menu.getshellStack();

            if (WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.ANVIL, shellStack)) {
                overlayManager.createAnvil();
            }

            if (WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.COLLECTOR, shellStack)) {
                overlayManager.createCollector();
            }

            if (WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.MAGNET, shellStack)) {
                overlayManager.createMagnet();
            }

            if (WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.COMPASS, shellStack)) {
                overlayManager.createCompass();
            }

            if (OverlayConfig.ENABLE_SETTINGS.get()) {
                overlayManager.createSettings();
            }

            // Update overlay positions based on main GUI position
            updateOverlayPositions();
        }
    }

    private void calculateResponsiveScale() {
        // Calculate the required GUI dimensions at scale 1.0
        int baseshellWidth = Math.max(shellColumns * 18, 162); // Minimum 162px for player inventory
        int baseWidth = baseshellWidth + 16; // shell width + horizontal padding
        // Height at scale 1.0 is the shell rows plus 54 for the three inventory rows, 18 for the
        // hotbar, 18 for gaps and 25 for padding. For 6 rows that is 108 + 54 + 18 + 18 + 25 =
        // 223.
        int baseHeight = (shellRows * 18) + 54 + 18 + 18 + 25; // shell + playerInv(3*18) + hotbar + gaps + padding

        // Define margins and maximum usable screen space
        float maxAllowedWidthRatio = 0.8f; // Use max 80% of screen width
        float maxAllowedHeightRatio = 0.8f; // Use max 80% of screen height

        // For smaller screens, use more of the available space
        if (this.width < 800 || this.height < 600) {
            maxAllowedWidthRatio = 0.95f; // Use 95% on small screens
            maxAllowedHeightRatio = 0.9f;  // Use 90% on small screens
        }

        // For very small screens, use almost full space
        if (this.width < 640 || this.height < 480) {
            maxAllowedWidthRatio = 0.98f; // Use 98% on very small screens
            maxAllowedHeightRatio = 0.95f; // Use 95% on very small screens
        }

        int maxAllowedWidth = (int)(this.width * maxAllowedWidthRatio);
        int maxAllowedHeight = (int)(this.height * maxAllowedHeightRatio);

        // Calculate scale factors for both dimensions
        float scaleX = (float)maxAllowedWidth / baseWidth;
        float scaleY = (float)maxAllowedHeight / baseHeight;

        // Allow a smaller minimum scale on very small screens
        float minScale = 0.3f;
        if (this.width < 640 || this.height < 480) {
            minScale = 0.25f;
        }

        // Use the smaller scale factor to maintain aspect ratio
        this.guiScale = Math.max(minScale, Math.min(1.0f, Math.min(scaleX, scaleY)));

        // Update actual dimensions
        this.imageWidth = (int)(baseWidth * this.guiScale);
        this.imageHeight = (int)(baseHeight * this.guiScale);

        // Update inventory label position based on scale
        this.inventoryLabelY = (int)((baseHeight - 94) * this.guiScale);
    }

    // shell background (top part)
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Note: render is called with PoseStack scaled by guiScale
        // All coordinates here must be in ORIGINAL Minecraft units (not pre-scaled)
        int originalWidth = (int)(this.imageWidth / this.guiScale);
        int originalHeight = (int)(this.imageHeight / this.guiScale);

        // Solid light grey background
        guiGraphics.fill(0, 0, originalWidth, originalHeight, 0xFFC6C6C6);

        // Modern slot styling for shell (background + hover)
        int slotBorder = Theme.slotBorder();
        // shell slots: start at Y=18 relative to GUI
        for (int row = 0; row < shellRows; row++) {
            for (int col = 0; col < shellColumns; col++) {
                int slotX = 8 + col * 18;
                int slotY = 18 + row * 18;
                // compute slot interior bounds (vanilla uses 16x16 interior) as used in hovering checks
                int interiorLeft = slotX;
                int interiorTop = slotY;
                int interiorRight = slotX + 16;
                int interiorBottom = slotY + 16;

                // Modern slot background with theme colors
                guiGraphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, slotBorder);

                // determine hover: mouseX/mouseY are in guiScaled coordinates, so compare against interior bounds
                boolean hovered = mouseX >= interiorLeft && mouseX < interiorRight && mouseY >= interiorTop && mouseY < interiorBottom;
                int fill = hovered ? (Theme.slotHoverFill()) : (Theme.slotFill());
                guiGraphics.fill(slotX, slotY, slotX + 16, slotY + 16, fill);
            }
        }

        // Modern player inventory section; center it under the shell grid
        int shellWidth = shellColumns * 18;
        int playerInvWidth = 9 * 18; // 162
        // A shell narrower than 162px gives a negative difference, which is clamped to 0 so the
        // inventory stays left-aligned.
        int playerInvOffset = Math.max(0, (shellWidth - playerInvWidth) / 2);
        // The 14px gap is larger than the vanilla gap. Player slot positions in the menu must use
        // the same offset, or the drawn grid and the real slots drift apart.
        int playerInvStartY = 18 + (shellRows * 18) + 14; // Start below shell with bigger gap

        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int slotX = 8 + col * 18 + playerInvOffset;
                int slotY = playerInvStartY + row * 18;
                int interiorLeft = slotX;
                int interiorTop = slotY;
                int interiorRight = slotX + 16;
                int interiorBottom = slotY + 16;
                guiGraphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, slotBorder);
                boolean hovered = mouseX >= interiorLeft && mouseX < interiorRight && mouseY >= interiorTop && mouseY < interiorBottom;
                int fill = hovered ? (Theme.slotHoverFill()) : (Theme.slotFill());
                guiGraphics.fill(slotX, slotY, slotX + 16, slotY + 16, fill);
            }
        }

        // Player hotbar (last row) — center under shell as well
        for (int col = 0; col < 9; col++) {
            int slotX = 8 + col * 18 + playerInvOffset;
            // 58 is three rows (54) plus a 4px gap above the hotbar.
            int slotY = playerInvStartY + 58; // +3 rows offset
            int interiorLeft = slotX;
            int interiorTop = slotY;
            int interiorRight = slotX + 16;
            int interiorBottom = slotY + 16;
            guiGraphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, slotBorder);
            boolean hovered = mouseX >= interiorLeft && mouseX < interiorRight && mouseY >= interiorTop && mouseY < interiorBottom;
            int fill = hovered ? (Theme.slotHoverFill()) : (Theme.slotFill());
            guiGraphics.fill(slotX, slotY, slotX + 16, slotY + 16, fill);
        }
    }

    // Main rendering method - completely overridden to handle scaling properly
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Store last mouse position
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;

        // Track the hovered slot for key handling
        this.hoveredSlot = null;
        for (Slot slot : this.menu.slots) {
            if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                this.hoveredSlot = slot;
            }
        }

        // Render dark background overlay first
        renderDarkBackground(guiGraphics);

        // Push pose stack for scaling
        guiGraphics.pose().pushPose();

        // Centring offset, then guiScale
        int offsetX = (this.width - this.imageWidth) / 2;
        int offsetY = (this.height - this.imageHeight) / 2;

        guiGraphics.pose().translate(offsetX, offsetY, 0);
        guiGraphics.pose().scale(guiScale, guiScale, 1.0f);

        // Render ONLY background (not slots)
        renderBg(guiGraphics, partialTick,
                (int)((mouseX - offsetX) / guiScale),
                (int)((mouseY - offsetY) / guiScale));

        // Render slots and items without rendering slot-specific hover overlay so we can
        // draw the carried preview above all widgets.
        renderSlotsWithoutCarriedOverlay(guiGraphics, (int)((mouseX - offsetX) / guiScale), (int)((mouseY - offsetY) / guiScale));

        // Render labels after slots so they appear above slot contents
        renderLabels(guiGraphics, (int)((mouseX - offsetX) / guiScale), (int)((mouseY - offsetY) / guiScale));

        // The pose is popped before the overlays, so widgets draw in unscaled screen space.
        guiGraphics.pose().popPose();

        // Render overlay widgets if enabled (pass original mouse coordinates and ensure they run after labels)
        if (overlayManager != null) {
            overlayManager.updateHoverStates(mouseX, mouseY);
            overlayManager.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        // Render tooltip after widgets so it stays on top of them
        renderTooltip(guiGraphics, mouseX, mouseY);

        // Render the carried item above all GUI elements (widgets, tooltips, etc.)
        renderCarriedItemInFront(guiGraphics, mouseX, mouseY);

    }

    // Helper method to render tooltip
    @Override
    protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Tooltips are only shown when enabled in the config
        if (!OverlayConfig.MEMORIZE_SLOT_SHOW_TOOLTIPS.get())
            return;

        // First check if mouse is over a shell slot
        int slotIndex = findshellSlotIndexUnderMouse(mouseX, mouseY);
        // The index is checked against the shell slot count before indexing menu.slots, so a -1 or
        // a stray index never reaches get().
        if (slotIndex != -1 && slotIndex < shellRows * shellColumns) {
            Slot hoveredSlot = this.menu.slots.get(slotIndex);
            if (hoveredSlot != null && hoveredSlot.hasItem()) {
                ItemStack hoveredItem = hoveredSlot.getItem();
                if (!hoveredItem.isEmpty()) {
                    guiGraphics.renderTooltip(this.font, hoveredItem, mouseX, mouseY);
                    return;
                }
            }
        }

        // If not over a shell slot, check all slots
        for (Slot slot : this.menu.slots) {
            // This pass uses isHovering, which maps mouse coordinates through the centring offset
            // and guiScale.
            if (slot != null && slot.hasItem() &&
                    isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {

                ItemStack hoveredItem = slot.getItem();
                if (!hoveredItem.isEmpty()) {
                    guiGraphics.renderTooltip(this.font, hoveredItem, mouseX, mouseY);
                    break;
                }
            }
        }
    }

    // Helper method to render a semi-transparent background overlay
    private void renderDarkBackground(GuiGraphics guiGraphics) {
        guiGraphics.fill(0, 0, this.width, this.height, 0x80000000); // 50% transparent black
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Use empty background to prevent vanilla blur
    }

    // Render slots and ghost items but do NOT render the slot's hover overlay or carried item preview
    private void renderSlotsWithoutCarriedOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        for (int i = 0; i < this.menu.slots.size(); i++) {
            Slot slot = this.menu.slots.get(i);

            // Render slot background (and item if present) but skip the slot hover overlay
            this.renderSlot(guiGraphics, slot);

            // If this is a shell slot, draw a reddish corner outline and render a ghost item if available
            if (i < shellRows * shellColumns) {
                // try to fetch memorized item for this index as a generic 'ghost' template
                ItemStack tpl = WidgetDataHelper.getMemorizedItemAt(minecraft.player, i);
                if (!tpl.isEmpty()) {
                    int x0 = slot.x;
                    int y0 = slot.y;
                    int c = 0xFFFF4444; // opaque red
                    // corners
                    guiGraphics.fill(x0 - 1, y0 - 1, x0 + 4, y0, c);
                    guiGraphics.fill(x0 - 1, y0 - 1, x0, y0 + 4, c);
                    guiGraphics.fill(x0 + 16 - 4, y0 - 1, x0 + 17, y0, c);
                    guiGraphics.fill(x0 + 16, y0 - 1, x0 + 17, y0 + 4, c);
                    guiGraphics.fill(x0 - 1, y0 + 16, x0 + 4, y0 + 17, c);
                    guiGraphics.fill(x0 - 1, y0 + 16 - 4, x0, y0 + 17, c);
                    guiGraphics.fill(x0 + 16 - 4, y0 + 16, x0 + 17, y0 + 17, c);
                    guiGraphics.fill(x0 + 16, y0 + 16 - 4, x0 + 17, y0 + 17, c);

                    // If the slot doesn't have an actual item, render the ghost item semi-transparent
                    if (!slot.hasItem()) {
                        guiGraphics.pose().pushPose();
                        // Raising Z by 400 puts the ghost in front of the slot background.
                        // setColor is put back to opaque afterwards so later draws are not left
                        // half-transparent.
                        guiGraphics.pose().translate(0, 0, 400);
                        guiGraphics.setColor(1f, 1f, 1f, 0.5f);
                        guiGraphics.renderItem(tpl, x0, y0);
                        guiGraphics.setColor(1f, 1f, 1f, 1f);
                        guiGraphics.pose().popPose();
                    }
                }
            }

            // Note: we intentionally do NOT call renderSlotHighlight(...) here so the carried item preview
            // is not occluded by slot hover overlays.
        }
    }

    /**
     * Find the index of the shell slot under the given mouse coordinates (in screen pixels).
     * Returns -1 if none found.
     */
    private int findshellSlotIndexUnderMouse(double mouseX, double mouseY) {
        // This removes the centring offset and divides by this.guiScale, the inverse of render().
        // Callers pass raw screen coordinates.
        int offsetX = (this.width - this.imageWidth) / 2;
        int offsetY = (this.height - this.imageHeight) / 2;
        int scaledX = (int)((mouseX - offsetX) / this.guiScale);
        int scaledY = (int)((mouseY - offsetY) / this.guiScale);
        for (int i = 0; i < shellRows * shellColumns; i++) {
            int row = i / shellColumns;
            int col = i % shellColumns;
            int slotX = 8 + col * 18;
            int slotY = 18 + row * 18;
            // The hit box is half-open over the 16x16 interior, like renderBg. Indices run
            // row-major, so for 9 columns index 10 is row 1, column 1.
            if (scaledX >= slotX && scaledX < slotX + 16 && scaledY >= slotY && scaledY < slotY + 16) return i;
        }
        return -1;
    }

    // Draw the carried item on top of everything
    private void renderCarriedItemInFront(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!this.menu.getCarried().isEmpty()) {
            var pose = guiGraphics.pose();
            pose.pushPose();
            // Z 1000 keeps the carried stack in front of the overlay widgets, which draw at lower
            // depths.
            pose.translate(0.0F, 0.0F, 1000.0F);
            // Center item under cursor
            int x = mouseX - 8;
            int y = mouseY - 8;

            // -1 means no override and uses normal decorations. 0 hides the carried stack. Any
            // positive value replaces the drawn count.
            int override = (overlayManager != null) ? overlayManager.getCursorCountOverride() : -1;
            if (override == 0) {
                // Hide the carried item entirely
                pose.popPose();
                return;
            }

            guiGraphics.renderItem(this.menu.getCarried(), x, y);
            if (override >= 0) {
                // Draw count text ourselves above all widgets
                drawItemCountOverride(guiGraphics, this.menu.getCarried(), x, y, override);
            } else {
                guiGraphics.renderItemDecorations(this.font, this.menu.getCarried(), x, y);
            }
            pose.popPose();
        }
    }

    // Draws a custom count over the item in Minecraft's count layout.
    private void drawItemCountOverride(GuiGraphics guiGraphics, ItemStack stack, int x, int y, int count) {
        if (stack.isEmpty()) return;
        // Minecraft-like count layout
        String countText = String.valueOf(count);
        // This right-aligns the text to the item's right edge. With x = 100 and text "12" that is
        // 6px wide, textX = 100 + 17 - 6 = 111.
        int textX = x + 19 - 2 - this.font.width(countText);
        int textY = y + 6 + 3;
        var pose = guiGraphics.pose();
        pose.pushPose();
        // Z 200 lifts the text above the item just rendered in this same pushed pose.
        pose.translate(0.0F, 0.0F, 200.0F);
        guiGraphics.drawString(this.font, countText, textX, textY, 0xFFFFFF, true);
        pose.popPose();
    }

    // GUI labels — use original coordinates (pose stack already scaled by guiScale)
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Labels should be rendered in base pixel coordinates. Draw directly at local top-left so anchoring
        // to the GUI is correct even when guiScale != 1.0 (the pose stack is already scaled by guiScale).
        guiGraphics.drawString(this.font, this.title, 8, 6, 4210752, false);
        // inventoryLabelY is stored in guiScaled coordinates; convert to base pixel space for pose-scaled drawing
        guiGraphics.drawString(this.font, this.playerInventoryTitle, 8, (int)(this.inventoryLabelY / this.guiScale), 4210752, false);
    }

    // Override slot hover detection to work with scaling
    @Override
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        // Convert actual mouse coordinates to scaled slot coordinates
        int offsetX = (this.width - this.imageWidth) / 2;
        int offsetY = (this.height - this.imageHeight) / 2;

        // This is the inverse of the translate-then-scale in render(), so slot hover and clicks
        // line up with the scaled drawing.
        double adjustedMouseX = (mouseX - offsetX) / guiScale;
        double adjustedMouseY = (mouseY - offsetY) / guiScale;

        return adjustedMouseX >= x && adjustedMouseX < x + width &&
               adjustedMouseY >= y && adjustedMouseY < y + height;
    }

    @Override
    protected boolean checkHotbarKeyPressed(int keyCode, int scanCode) {
        return super.checkHotbarKeyPressed(keyCode, scanCode);
    }

    // Update overlay positions when main GUI moves
    private void updateOverlayPositions() {
        if (overlayManager != null) {
            int offsetX = (this.width - this.imageWidth) / 2;
            int offsetY = (this.height - this.imageHeight) / 2;
            overlayManager.updateMainGuiBounds(offsetX, offsetY, this.imageWidth, this.imageHeight);
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        if (overlayManager != null) {
            overlayManager.tick();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Check overlay widgets first
        if (overlayManager != null && overlayManager.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // Check if mouse click is in memorize mode
        if (button == 0 || button == 1) {
            if (overlayManager != null && overlayManager.isMemorizeModeActive()) {
                // Use shell slot detection to respect current shell size
                int slotIndex = findshellSlotIndexUnderMouse(mouseX, mouseY);

                // In memorize mode, slot contents are never moved. Only a packet is sent, and the
                // server applies the template change.
                if (slotIndex != -1 && slotIndex < shellRows * shellColumns) {
                    if (button == 1) {
                        // Right-click: clear memorized item in this slot
                        PacketDistributor.sendToServer(
                            new UpdateMemorizedSlotPacket(slotIndex, true, ItemStack.EMPTY));
                        return true;
                    } else {
                        // Left-click: toggle behavior.
                        // If the clicked slot already contains a memorized template, left-click
                        // clears the memorized item.
                        ItemStack existingTpl = WidgetDataHelper.getMemorizedItemAt(minecraft.player, slotIndex);
                        // Left-click on a slot that already holds a template clears it instead of
                        // overwriting it.
                        if (existingTpl != null && !existingTpl.isEmpty()) {
                            // Clear the memorized template (empty ItemStack signals clear)
                            PacketDistributor.sendToServer(
                                new UpdateMemorizedSlotPacket(slotIndex, true, ItemStack.EMPTY));
                            return true;
                        }

                        // Otherwise memorize the carried stack, or the slot's stack if nothing is carried
                        ItemStack carried = this.menu.getCarried();
                        // The carried stack comes before the slot's own stack. The copy keeps
                        // later changes to the live stack out of the packet.
                        ItemStack src = carried.isEmpty() ? this.menu.slots.get(slotIndex).getItem() : carried;
                        if (!src.isEmpty()) {
                            PacketDistributor.sendToServer(
                                new UpdateMemorizedSlotPacket(slotIndex, false, src.copy()));
                            return true;
                        }
                    }
                    // In memorize mode, clicks on shell slots are always consumed
                    return true;
                }
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Check overlay widgets first
        if (overlayManager != null && overlayManager.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) {
            return true;
        }

        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Check overlay widgets first
        if (overlayManager != null && overlayManager.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }

        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        // super.resize re-runs init, which already repositions the overlays. This call repeats it
        // with the final bounds.
        updateOverlayPositions();
    }

    @Override
    public void onClose() {
        // Reset positions of unpinned widgets when GUI closes
        if (overlayManager != null) {
            // Unpinned widgets are reset before super.onClose, while the manager is still in use.
            overlayManager.resetUnpinnedWidgets();
        }

        super.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Check overlay widgets first
        if (overlayManager != null && overlayManager.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }

        // Q throws the hovered stack; with Ctrl held the whole stack is thrown
        if (keyCode == GLFW.GLFW_KEY_Q && OverlayConfig.ENABLE_ITEM_THROWING.get()) {
            Slot hoveredSlot = this.getSlotUnderMouse();
            if (hoveredSlot != null && hoveredSlot.hasItem()) {
                boolean throwAll = Screen.hasControlDown();
                // indexOf compares by identity for Slot, so a slot not in this menu gives -1 and
                // no packet is sent.
                int slotIndex = this.menu.slots.indexOf(hoveredSlot);
                if (slotIndex != -1) {
                    // Send throw packet to server
                    PacketDistributor.sendToServer(
                        new ThrowItemPacket(slotIndex, throwAll));
                    return true;
                }
            }
        }

        // Handle B key to close GUI (always available)
        if (keyCode == GLFW.GLFW_KEY_B) {
            this.onClose();
            return true;
        }

        // Handle open shell key to close GUI
        if (ModKeyBindings.OPEN_shell.matches(keyCode, scanCode)) {
            this.onClose();
            return true;
        }

        // Handle dimension keys
        if (handleDimensionKeys(keyCode, scanCode)) {
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // Handle dimension keybinds
    private boolean handleDimensionKeys(int keyCode, int scanCode) {
        // Without the overlay manager, the size keys fall through to vanilla handling.
        if (overlayManager != null) {
            // Increase height
            if (ModKeyBindings.INCREASE_HEIGHT.matches(keyCode, scanCode)) {
                return overlayManager.adjustHeight(1);
            }

            // Decrease height
            if (ModKeyBindings.DECREASE_HEIGHT.matches(keyCode, scanCode)) {
                return overlayManager.adjustHeight(-1);
            }

            // Increase width
            if (ModKeyBindings.INCREASE_WIDTH.matches(keyCode, scanCode)) {
                return overlayManager.adjustWidth(1);
            }

            // Decrease width
            if (ModKeyBindings.DECREASE_WIDTH.matches(keyCode, scanCode)) {
                return overlayManager.adjustWidth(-1);
            }
        }

        return false;
    }
}
