/*
 * Draws and drives a client-side overlay panel for up to five dripstone cauldron columns, each
 * with a source fluid slot, a drip progress bar, an output slot and, under some conditions, a
 * target selector button. On construction and on each tick while unlocked, syncFromshellData
 * copies per-column state from WidgetDataHelper into fixed five-element caches. Rendering reads
 * those caches plus some live helper calls, and mouseClicked turns slot clicks into
 * DripstoneFarmActionPacket requests to the server. Before sending, a click may write a guessed
 * value into the cache and set waitingForSync, so sync keeps that guess until the server agrees or
 * SYNC_WAIT_LIMIT ticks pass. Two confirmation prompts, held in pendingForceIndex and
 * pendingTakeSourceIndex, are opened by one click and answered by the next, while position, pin
 * and image-mode choices are written to OverlayConfig as they change.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.DripstoneFarmActionPacket;
import com.gallefen.nomadsshell.util.FluidStackData;
import com.gallefen.nomadsshell.util.WidgetDataHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Multi-cauldron Dripstone Farm overlay widget.
 */
public class DripstoneFarmWidget extends LockableWidget {

    /**
     * Height in pixels of the title strip. Clicks and drags from y through y+12 count as title
     * bar, and the panel content starts one pixel below it.
     */
    private static final int TITLE_BAR_HEIGHT = 12;
    private static final int DEFAULT_WIDTH = 168;
    private static final int DEFAULT_HEIGHT = 110;
    /**
     * Side of each square slot. The row spacing adds 8 to it, giving 26 pixels between the source,
     * dripstone and output rows.
     */
    private static final int SLOT_SIZE = 18;
    /**
     * Side of the enable toggle and pin squares at the right end of the title bar. At width 168
     * the toggle starts at x+148 and the pin at x+158.
     */
    private static final int CONTROL_BUTTON_SIZE = 8;
    /**
     * Counted in calls to syncFromshellData. A wait ends on the first tick that pushes the counter
     * past 20, which is the 21st tick without a match.
     */
    private static final int SYNC_WAIT_LIMIT = 20;

    /**
     * Recomputed on every render from the image-mode setting and the idle timeout, so a value set
     * elsewhere lasts at most until the next frame.
     */
    private boolean logoMode = false;
    /**
     * -1 means no prompt. Otherwise it holds the column whose source the user is asked to replace
     * with a different fluid.
     */
    private int pendingForceIndex = -1;
    /**
     * Holds a column index while the prompt shows, and -1 otherwise. The next click on that
     * column's source slot sends TAKE_SOURCE_BUCKET, and a title-bar click clears it.
     */
    private int pendingTakeSourceIndex = -1; // Confirmation modal for taking source bucket

    // Cached state from server sync (per cauldron)
    private int cachedCauldronCount = 0;
    /**
     * Every per-column array is sized for five columns and indexed by cauldron position. Only the
     * first cachedCauldronCount entries, clamped to 0..5, are drawn or clickable, though sync
     * fills all five.
     */
    private final FluidStackData[] cachedSourceFluids = new FluidStackData[5];
    /**
     * Refreshed from the server on every sync, including while the column is waiting.
     */
    private final int[] cachedCauldronMb = new int[5];
    /**
     * Last bottom item seen per column, stored as a copy. The waiting branch of sync compares it
     * with the next reading.
     */
    private final ItemStack[] cachedBottomItems = new ItemStack[5];
    /**
     * 0 is the disabled target and shows as X on the selector button. Other values are the
     * container numbers reported by WidgetDataHelper.
     */
    private final int[] cachedTargetContainers = new int[5]; // Cached target containers for immediate UI feedback
    /**
     * While true, sync leaves this column's source fluid and target as the click guessed them.
     */
    private final boolean[] waitingForSync = new boolean[5]; // Track if we're waiting for server confirmation
    /**
     * Reset to 0 whenever a wait ends, whether by a match or by running out.
     */
    private final int[] syncWaitTicks = new int[5]; // A refused action gets no reply, so a wait ends after SYNC_WAIT_LIMIT ticks

    /**
     * A stored value of 0 counts as unset, so a widget saved at exactly x=0 reopens at defaultX.
     * Any other stored value wins over the caller's position.
     */
    private static int loadPositionX(int defaultX) {
        int cx = OverlayConfig.DRIPSTONE_X.get();
        return cx != 0 ? cx : defaultX;
    }

    /**
     * Same rule as loadPositionX on the vertical axis: 0 in config falls back to defaultY.
     */
    private static int loadPositionY(int defaultY) {
        int cy = OverlayConfig.DRIPSTONE_Y.get();
        return cy != 0 ? cy : defaultY;
    }

    /**
     * The position comes from config before the superclass receives it. All five columns are then
     * reset to empty, disabled defaults before the first sync fills them.
     */
    public DripstoneFarmWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.dripstone_farm"), font, 
              WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM, menu);
        this.width = DEFAULT_WIDTH;
        this.height = DEFAULT_HEIGHT;
        // Restored from config; togglePin writes it back.
        this.isPinned = OverlayConfig.DRIPSTONE_PINNED.get();
        for (int i = 0; i < 5; i++) {
            cachedSourceFluids[i] = FluidStackData.EMPTY;
            cachedCauldronMb[i] = 0;
            cachedBottomItems[i] = ItemStack.EMPTY;
            cachedTargetContainers[i] = 0; // 0 = Disabled
        }
        // Runs even when the widget is locked. tick skips sync for locked widgets, so these are
        // the values a locked panel keeps.
        syncFromServerData();
    }

    // Override position setters to save to config whenever the position changes
    @Override
    public void setX(int x) {
        // Each call saves both coordinates to disk, whichever axis changed.
        super.setX(x);
        savePositionToConfig();
    }

    @Override
    public void setY(int y) {
        // Same save as setX, so moving both axes writes the config twice.
        super.setY(y);
        savePositionToConfig();
    }

    @Override
    protected void togglePin() {
        // The superclass flips isPinned first, so the value saved below is the new state. Any
        // exception from set or save is swallowed.
        super.togglePin();
        // Persist pin state
        try {
            OverlayConfig.DRIPSTONE_PINNED.set(isPinned);
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {}
    }

    /**
     * Save current position to config
     */
    private void savePositionToConfig() {
        // Both coordinates are written together, so the stored pair always comes from one
        // position. Exceptions are swallowed so rendering and input carry on.
        try {
            OverlayConfig.DRIPSTONE_X.set(getX());
            OverlayConfig.DRIPSTONE_Y.set(getY());
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {}
    }

    /**
     * Centers a 16x16 icon in the given box. With the default 168-pixel width and the 98 rows
     * below the title bar, the icon lands at x+76 and 41 rows below the title bar.
     */
    private void renderLogoIcon(GuiGraphics guiGraphics, int x, int y, int currentWidth, int currentHeight) {
        int iconSize = 16;
        int iconX = x + (currentWidth - iconSize) / 2;
        int iconY = y + (currentHeight - iconSize) / 2;

        // Any Throwable from the themed texture, errors included, falls back to the hand-drawn
        // shape.
        try {
            guiGraphics.blit(Theme.icon("drip"), iconX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize);
        } catch (Throwable t) {
            drawDripstoneIcon(guiGraphics, iconX, iconY, iconSize, iconSize);
        }
    }

    /**
     * Builds a brown column from three stacked fills, each narrower toward the top, plus two small
     * blue fills near the lower left as a drop. Coordinates assume a 16x16 box.
     */
    private void drawDripstoneIcon(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        int dripstoneColor = 0xFF8B7355;
        guiGraphics.fill(x + 6, y + 2, x + width - 6, y + height - 2, dripstoneColor);
        guiGraphics.fill(x + 7, y + 1, x + width - 7, y + 3, dripstoneColor);
        guiGraphics.fill(x + 8, y + 0, x + width - 8, y + 2, dripstoneColor);
        int dripColor = 0xFF5EA2E2;
        guiGraphics.fill(x + 7, y + height - 4, x + 8, y + height - 2, dripColor);
        guiGraphics.fill(x + 6, y + height - 3, x + 9, y + height - 1, dripColor);
    }

    @Override
    protected String getContextMenuLabel() {
        // The label offers the opposite of the current setting, read fresh each time it is asked
        // for.
        boolean enabled = OverlayConfig.DRIPSTONE_USE_IMAGE_MODE.get();
        return enabled ? Component.translatable("nomadsshell.ui.disable_image_mode").getString()
                : Component.translatable("nomadsshell.ui.enable_image_mode").getString();
    }

    @Override
    protected void handleContextMenuAction() {
        // Flips the image-mode flag. renderMainContent reads it every frame, so the change shows
        // on the next render.
        boolean enabled = OverlayConfig.DRIPSTONE_USE_IMAGE_MODE.get();
        OverlayConfig.DRIPSTONE_USE_IMAGE_MODE.set(!enabled);
        try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
    }

    @Override
    protected void renderExpandedContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No expanded content
    }

    /**
     * Draws the title strip, the panel and one column per cauldron, then any confirmation prompt
     * last, so the prompt sits above slots and tooltips. mouseClicked recomputes the same column x
     * positions on its own rather than sharing these values.
     */
    @Override
    protected void renderMainContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;

        boolean imageEnabled = OverlayConfig.DRIPSTONE_USE_IMAGE_MODE.get();
        // Logo mode needs image mode on and the idle timer for this widget type expired. A click
        // records interaction, which restarts that timer.
        logoMode = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM);
        // Bounds are inclusive on every side, so the hover area is one pixel wider and taller than
        // the widget.
        boolean hoveredWidget = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        // Hovering restores the full panel even while idle, so the user can act without clicking
        // first.
        if (logoMode && !hoveredWidget) {
            // Idle and not hovered: show only the logo
            renderLogoIcon(g, x, y + TITLE_BAR_HEIGHT, w, h - TITLE_BAR_HEIGHT);
            return;
        }
        
        g.fill(x, y, x + w, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());
        g.fill(x, y + TITLE_BAR_HEIGHT - 1, x + w, y + TITLE_BAR_HEIGHT, Theme.titleBarBorder());
        
        int contentX = x + 4;
        int contentY = y + TITLE_BAR_HEIGHT + 1;
        // Leaves one pixel above for the border row and one below. At height 110 the panel covers
        // 96 rows starting at y+13.
        int contentH = h - TITLE_BAR_HEIGHT - 2;
        g.fill(x, contentY, x + w, contentY + contentH, Theme.panelBg());

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The title and panel are drawn before this check, so with no player the frame shows an
        // empty panel instead of nothing.
        if (player == null) return;

        // Clamped so a count outside 0..5 can't index past the five-element caches.
        int count = Math.max(0, Math.min(5, cachedCauldronCount));
        // No cauldrons available — show a prompt instead
        if (count <= 0) {
            // Only this prompt is drawn. With no columns, mouseClicked has no slot hit areas
            // either.
            g.drawString(font, Component.translatable("nomadsshell.dripstone.unlock_cauldrons").getString(), contentX + 4, contentY + 6, Theme.textOnPanel());
            return;
        }

        // Calculate cauldron column layout
        int colW = 30; // 18px slot + spacing
        int gap = 6;
        // Columns are centered in the width minus 4 pixels of padding on each side. Example with
        // three cauldrons: totalW is 3*30+2*6 = 102, and startX is x+4+(160-102)/2 = x+33.
        int totalW = count * colW + (count - 1) * gap;
        int startX = contentX + (x + w - 4 - contentX - totalW) / 2;
        // Rows sit 8 pixels below each 18-pixel slot. With the 12-pixel title bar, topY is y+21,
        // midY y+47 and botY y+73, which puts the selector button at y+93 to y+105, inside the
        // 110-pixel height.
        int topY = contentY + 8;
        int midY = topY + SLOT_SIZE + 8;
        int botY = midY + SLOT_SIZE + 8;

        // Render each cauldron column
        for (int i = 0; i < count; i++) {
            // Each column advances 36 pixels, colW plus gap. The 18-pixel slots are inset 6
            // pixels, which centers them in the 30-pixel column.
            int cx = startX + i * (colW + gap);
            
            // Source fluid slot
            drawSlot(g, cx + 6, topY, mouseX, mouseY);
            // Reads the cached fluid rather than a live value, so a fluid guessed by a recent
            // click shows at once while the server catches up.
            FluidStackData src = cachedSourceFluids[i];
            
            // Draw fluid bar above source slot
            if (!src.isEmpty()) {
                int fluidBarW = 16;
                int fluidBarH = 3;
                int fluidBarX = cx + 7;
                // The full bar sits 5 pixels above the slot. The empty bar below sits at 4 because
                // it is one pixel shorter.
                int fluidBarY = topY - 5;

                // Fluid colors
                int fluidColor = isLava(src) ? 0xFFE67A1E : 0xFF5EA2E2; // Orange lava, blue water
                g.fill(fluidBarX, fluidBarY, fluidBarX + fluidBarW, fluidBarY + fluidBarH, fluidColor);
                g.renderOutline(fluidBarX, fluidBarY, fluidBarW, fluidBarH, Theme.slotBorder());
                
                // Inner highlight for depth
                int highlightColor = isLava(src) ? 0xFFFFB366 : 0xFF7BC4FF;
                g.fill(fluidBarX + 1, fluidBarY + 1, fluidBarX + fluidBarW - 1, fluidBarY + 2, highlightColor);

                // Tooltip for source fluid
                if (inside(fluidBarX, fluidBarY, fluidBarW, fluidBarH, mouseX, mouseY)) {
                    // The display stack's amount is capped at 1000 mB, and only its hover name is
                    // used.
                    FluidStack display = new FluidStack(src.fluid(), Math.min(src.amount(), 1000));
                    String fluidName = display.getHoverName().getString();
                    drawTooltip(g, Component.translatable("nomadsshell.dripstone.tooltip.source", fluidName).getString(), mouseX, mouseY);
                }
                
                // Source fluid slot border
                int borderColor = isLava(src) ? 0x80E67A1E : 0x805EA2E2;
                // A 20x20 outline one pixel outside the 18-pixel slot tints its edge with the
                // fluid color at half alpha.
                g.renderOutline(cx + 5, topY - 1, 20, 20, borderColor);
                
                // Draw fluid textures instead of buckets
                try {
                    // Textures are drawn at 14x14 from a 16x16 sheet, one pixel inside the slot.
                    // If drawing throws, the matching vanilla bucket is drawn instead.
                    if (isLava(src)) {
                        ResourceLocation lavaTexture = ResourceLocation.fromNamespaceAndPath("nomadsshell", "textures/gui/natural/lava.png");
                        g.blit(lavaTexture, cx + 7, topY + 1, 0, 0, 14, 14, 16, 16);
                    } else {
                        ResourceLocation waterTexture = ResourceLocation.fromNamespaceAndPath("nomadsshell", "textures/gui/natural/water.png");
                        g.blit(waterTexture, cx + 7, topY + 1, 0, 0, 14, 14, 16, 16);
                    }
                } catch (Exception e) {
                    // Fallback to buckets if textures fail
                    if (isLava(src)) {
                        g.renderItem(new ItemStack(Items.LAVA_BUCKET), cx + 7, topY + 1);
                    } else {
                        g.renderItem(new ItemStack(Items.WATER_BUCKET), cx + 7, topY + 1);
                    }
                }
            } else {
                // Show empty fluid bar indicator at lowest level
                int emptyBarW = 16;
                // Drawn when the column has no source, so every column always has a bar to hover
                // for a hint.
                int emptyBarH = 2;
                int emptyBarX = cx + 7;
                int emptyBarY = topY - 4;
                g.fill(emptyBarX, emptyBarY, emptyBarX + emptyBarW, emptyBarY + emptyBarH, Theme.slotFill());
                g.renderOutline(emptyBarX, emptyBarY, emptyBarW, emptyBarH, Theme.slotBorder());
                
                // Show tooltip for empty fluid bar
                if (inside(emptyBarX, emptyBarY, emptyBarW, emptyBarH, mouseX, mouseY)) {
                    drawTooltip(g, Component.translatable("nomadsshell.dripstone.tooltip.no_source").getString(), mouseX, mouseY);
                }
            }

            // Middle: dripstone image and progress (per cauldron)
            g.renderItem(new ItemStack(Items.POINTED_DRIPSTONE), cx + 6, midY + 2);
            // The mB value is read live from player data each frame rather than from
            // cachedCauldronMb.
            int mb = WidgetDataHelper.getDripCauldronMbAt(player, i);
            // Progress bar
            int pW = 18; int pH = 4; int pX = cx + 6; int pY = midY + SLOT_SIZE + 2;
            g.fill(pX, pY, pX + pW, pY + pH, Theme.slotFill());
            g.renderOutline(pX, pY, pW, pH, Theme.slotBorder());
            // Fill width is mb scaled to the 16 inner pixels against 1000, clamped to 0..16.
            // Example: 500 mB gives 8 pixels, 1500 mB gives 16, and a negative reading gives 0.
            int filled = Math.min(pW - 2, Math.max(0, (mb * (pW - 2)) / 1000));
            int col = (!src.isEmpty() && isLava(src)) ? 0xFFE67A1E : 0xFF5EA2E2;
            // With no cached source the bar stays empty, whatever the mB reading.
            if (filled > 0 && !src.isEmpty()) g.fill(pX + 1, pY + 1, pX + 1 + filled, pY + pH - 1, col);

            // Bottom: Output slot (per cauldron)
            drawSlot(g, cx + 6, botY, mouseX, mouseY);
            // The output item is also read live, so it changes on the same frame as the player
            // data, without waiting for sync.
            ItemStack bottom = WidgetDataHelper.getDripBottomItemAt(player, i);
            if (!bottom.isEmpty()) g.renderItem(bottom, cx + 6, botY);

            // Target container selector button - only show when shell has auto-transfer enabled AND 3+ cauldrons
            ItemStack shellStack = ShellItem.findWornshell(player);
            int cauldronCount = cachedCauldronCount;
            boolean hasAutoTransfer = !shellStack.isEmpty() &&
                shellStack.getOrDefault(ModDataComponents.DRIP_AUTO_TRANSFER_ENABLED.get(), false);
            
            // Uses cachedCauldronCount as last synced, so the button appears once three or more
            // cauldrons are reported.
            if (hasAutoTransfer && cauldronCount >= 3) {
                int buttonY = botY + SLOT_SIZE + 2;
                int buttonW = 16;
                int buttonH = 12;
                int buttonX = cx + 8;
                int targetContainer = cachedTargetContainers[i];
                
                boolean isHovered = inside(buttonX, buttonY, buttonW, buttonH, mouseX, mouseY);
                int bgColor = Theme.buttonBg(isHovered);
                
                // Button background
                g.fill(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, bgColor);
                g.renderOutline(buttonX, buttonY, buttonW, buttonH, Theme.slotBorder());
                
                // Button text: display position number or X for disabled
                String buttonText = targetContainer == 0 ? "X" : String.valueOf(targetContainer);
                int textColor = Theme.textOnPanel();
                int textX = buttonX + (buttonW - font.width(buttonText)) / 2;
                // Shifts the text one pixel below the arithmetic center of the 12-pixel button.
                int textY = buttonY + (buttonH - font.lineHeight) / 2 + 1;
                g.drawString(font, buttonText, textX, textY, textColor, false);
                
                // Button tooltip
                if (inside(buttonX, buttonY, buttonW, buttonH, mouseX, mouseY)) {
                    // Show current target container information
                    int[] validTargets = WidgetDataHelper.getValidDripTargetContainers(Minecraft.getInstance().player, i);
                    String tooltip;
                    
                    // If only "Disabled" is available, show disabled message
                    if (validTargets.length == 1 && validTargets[0] == 0) {
                        tooltip = Component.translatable("nomadsshell.dripstone.tooltip.auto_transfer_disabled").getString();
                    } else if (targetContainer == 0) {
                        tooltip = Component.translatable("nomadsshell.dripstone.tooltip.enable_auto_transfer").getString();
                    } else {
                        tooltip = Component.translatable("nomadsshell.dripstone.tooltip.auto_transfer_cycle", targetContainer).getString();
                    }
                    
                    // Add container IDs to tooltip (positions only)
                    if (validTargets.length > 1) {
                        List<String> availableTanks = new ArrayList<>();
                        for (int j = 1; j < validTargets.length; j++) {
                            availableTanks.add(String.valueOf(validTargets[j]));
                        }
                        if (!availableTanks.isEmpty()) {
                            tooltip += "\nAvailable tanks: " + String.join(", ", availableTanks);
                        }
                    }
                    
                    drawTooltip(g, tooltip, mouseX, mouseY);
                }
            }

            // Tooltips
            if (inside(cx + 6, topY, 18, 18, mouseX, mouseY)) {
                // Source slot hint: with no source, a prompt to feed a filled bucket; otherwise
                // the name of the dripping fluid.
                String tip;
                if (src.isEmpty()) {
                    tip = Component.translatable("nomadsshell.ui.feed_filled_bucket").getString();
                } else {
                    // Show the name of the fluid currently dripping
                    FluidStack display = new FluidStack(src.fluid(), Math.min(src.amount(), 1000));
                    String fluidName = display.getHoverName().getString();
                    tip = Component.translatable("nomadsshell.dripstone.tooltip.currently_dripping", fluidName).getString();
                }
                drawTooltip(g, tip, mouseX, mouseY);
            }
            if (inside(cx + 6, botY, 18, 18, mouseX, mouseY)) {
                // Output hint: an empty bucket in the slot means still collecting, and any other
                // item is ready to take. With no item, 1000 mB or more reads as full; otherwise
                // the current mB is shown.
                String tip;
                if (!bottom.isEmpty()) {
                    tip = bottom.is(Items.BUCKET) ? Component.translatable("nomadsshell.dripstone.tooltip.waiting").getString() : Component.translatable("nomadsshell.dripstone.tooltip.ready").getString();
                } else {
                    tip = mb >= 1000 ? Component.translatable("nomadsshell.dripstone.tooltip.full").getString() : 
                          Component.translatable("nomadsshell.dripstone.tooltip.ready_mb", mb).getString();
                }
                drawTooltip(g, tip, mouseX, mouseY);
            }
        }
        

        
        // Text-only modal for force replace - render LAST to be on top
        if (pendingForceIndex >= 0) {
            // The prompt is plain text over the lower panel. The click that answers it is handled
            // in mouseClicked, not here.
            String msg = Component.translatable("nomadsshell.dripstone.confirm.change_source").getString();
            
            // Push the pose so the text renders on top
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(0, 0, 3000); // Render on top of everything
            
            // Calculate text position with word wrapping
            int pad = 4;
            // Wrap width is the widget width less 12 pixels, so at width 168 a line may be 156
            // pixels wide.
            int maxTextW = w - pad * 2 - 4;
            List<String> lines = wrapToWidth(msg, maxTextW);
            int lh = font.lineHeight;
            int totalH = lines.size() * lh;
            
            // Bottom-left positioning
            int baseX = x + pad + 2;
            // Anchored to the bottom: the last line ends 2 pixels above the widget's lower edge,
            // so longer messages grow upward. Example: if lineHeight is 9, three lines start at
            // y+h-29.
            int baseY = y + h - 2 - totalH;
            
            // Always bright white text, no shadow
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(font, lines.get(i), baseX, baseY + i * lh, 0xFFFFFFFF, false);
            }
            // Popping restores the pose so later drawing is not lifted to the same depth.
            pose.popPose();
        }
        
        // Text-only modal for take source bucket confirmation
        if (pendingTakeSourceIndex >= 0) {
            // Drawn with the same bottom-anchored, wrapped layout as the replace prompt.
            String msg = Component.translatable("nomadsshell.dripstone.confirm.take_source").getString();
            
            // Push the pose so the text renders on top
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(0, 0, 3000); // Render on top of everything
            
            // Calculate text position with word wrapping
            int pad = 4;
            int maxTextW = w - pad * 2 - 4;
            List<String> lines = wrapToWidth(msg, maxTextW);
            int lh = font.lineHeight;
            int totalH = lines.size() * lh;
            
            // Bottom-left positioning
            int baseX = x + pad + 2;
            int baseY = y + h - 2 - totalH;
            
            // Always bright white text, no shadow
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(font, lines.get(i), baseX, baseY + i * lh, 0xFFFFFFFF, false);
            }
            pose.popPose();
        }
    }

    /**
     * Draws the enable toggle and pin button at depth 500 so they stay above the panel.
     * mouseClicked locates the toggle with the same formula, using the widget width.
     */
    @Override
    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        // Calculate self-centered positions
        int x = getX();
        int y = getY();

        // Raise button rendering to topmost layer
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0, 0, 500);

        int toggleX = x + currentWidth - CONTROL_BUTTON_SIZE * 2 - 4;
        int toggleY = y + 2;
        boolean toggleHovered = mouseX >= toggleX && mouseX <= toggleX + CONTROL_BUTTON_SIZE &&
                                mouseY >= toggleY && mouseY <= toggleY + CONTROL_BUTTON_SIZE;

        // Color alone shows state: green when the farm is enabled, red when disabled, each a
        // lighter shade when hovered.
        boolean enabled = OverlayConfig.DRIPSTONE_FARM_ENABLED.get();
        int buttonColor = enabled
                ? (toggleHovered ? 0xFF66BB6A : 0xFF4CAF50)
                : (toggleHovered ? 0xFFFF6B6B : 0xFFF44336);

        guiGraphics.fill(toggleX, toggleY, toggleX + CONTROL_BUTTON_SIZE, toggleY + CONTROL_BUTTON_SIZE, buttonColor);
        // No text overlay; color indicates state

        int pinX = x + currentWidth - CONTROL_BUTTON_SIZE - 2; // Rightmost (pin button)
        int pinY = y + 2;
        boolean pinHovered = mouseX >= pinX && mouseX <= pinX + CONTROL_BUTTON_SIZE &&
                             mouseY >= pinY && mouseY <= pinY + CONTROL_BUTTON_SIZE;

        guiGraphics.fill(pinX, pinY, pinX + CONTROL_BUTTON_SIZE, pinY + CONTROL_BUTTON_SIZE, Theme.buttonBg(pinHovered));
        // Pinned draws a small filled mark in the text color; unpinned draws a different set of
        // fills.
        if (isPinned) {
            int c = Theme.textOnPanel();
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 6, c);
            guiGraphics.fill(pinX + 2, pinY + 2, pinX + 6, pinY + 3, c);
        } else {
            int c = Theme.textOnPanel();
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 2, c);
            guiGraphics.fill(pinX + 3, pinY + 5, pinX + 5, pinY + 6, c);
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 3, pinY + 6, c);
            guiGraphics.fill(pinX + 5, pinY + 2, pinX + 5, pinY + 6, c);
        }
        guiGraphics.pose().popPose();
    }

    private void renderCauldrons(GuiGraphics g, int contentX, int contentY, int contentH, ItemStack shellStack, int cauldronCount, boolean autoPusherEnabled) {
        int maxColumns = Math.min(5, cauldronCount);
        if (maxColumns == 0) return;

        // Calculate layout
        int slotSize = 18;
        int spacing = 2;
        int totalWidth = maxColumns * slotSize + (maxColumns - 1) * spacing;
        int startX = contentX + (DEFAULT_WIDTH - totalWidth) / 2;
        int startY = contentY + (contentH - slotSize) / 2;

        // Render cauldrons
        for (int i = 0; i < maxColumns; i++) {
            int slotX = startX + i * (slotSize + spacing);
            int slotY = startY;

            // Draw slot background
            g.fill(slotX, slotY, slotX + slotSize, slotY + slotSize, 0xFF2D2D2D);
            g.fill(slotX - 1, slotY - 1, slotX + slotSize + 1, slotY + slotSize + 1, Theme.slotBorder());

            // Get cauldron data
            FluidStackData fluid = getCauldronFluid(shellStack, i);
            int mb = getCauldronMb(shellStack, i);
            int progress = getCauldronProgress(shellStack, i);

            // Draw cauldron item
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(slotX + 1, slotY + 1, 0);
            pose.scale(1.0f, 1.0f, 1.0f);
            g.renderItem(new ItemStack(Items.CAULDRON), 0, 0);
            pose.popPose();

            // Draw fluid level
            if (!fluid.isEmpty() && mb > 0) {
                // Fill height scales with the cauldron's mB out of 1000 over 16 px. Example: 250
                // mB gives 4 px.
                int fluidHeight = (int)(((float)mb / 1000) * (slotSize - 2));
                if (fluidHeight > 0) {
                    int fluidColor = 0xFF5EA2E2;
                    g.fill(slotX + 1, slotY + slotSize - 1 - fluidHeight, slotX + slotSize - 1, slotY + slotSize - 1, fluidColor);
                }
            }

            // Draw progress bar
            if (progress > 0) {
                int progressHeight = (int)((progress / 100.0f) * (slotSize - 2));
                if (progressHeight > 0) {
                    g.fill(slotX + 1, slotY + 1, slotX + slotSize - 1, slotY + 1 + progressHeight, 0x80FFFFFF);
                }
            }
        }

        // Draw automation indicator
        if (autoPusherEnabled) {
            int indicatorX = startX + totalWidth + 4;
            int indicatorY = startY + (slotSize - 8) / 2;
            g.fill(indicatorX, indicatorY, indicatorX + 8, indicatorY + 8, 0xFF00FF00);
            g.drawString(font, "A", indicatorX + 2, indicatorY + 1, 0xFFFFFFFF);
        }
    }

    private FluidStackData getCauldronFluid(ItemStack shellStack, int cauldronIndex) {
        switch (cauldronIndex) {
            case 0: return shellStack.getOrDefault(ModDataComponents.DRIP_SOURCE_FLUID_0.get(), FluidStackData.EMPTY);
            case 1: return shellStack.getOrDefault(ModDataComponents.DRIP_SOURCE_FLUID_1.get(), FluidStackData.EMPTY);
            case 2: return shellStack.getOrDefault(ModDataComponents.DRIP_SOURCE_FLUID_2.get(), FluidStackData.EMPTY);
            case 3: return shellStack.getOrDefault(ModDataComponents.DRIP_SOURCE_FLUID_3.get(), FluidStackData.EMPTY);
            case 4: return shellStack.getOrDefault(ModDataComponents.DRIP_SOURCE_FLUID_4.get(), FluidStackData.EMPTY);
            default: return FluidStackData.EMPTY;
        }
    }

    private int getCauldronMb(ItemStack shellStack, int cauldronIndex) {
        switch (cauldronIndex) {
            case 0: return shellStack.getOrDefault(ModDataComponents.DRIP_CAULDRON_MB_0.get(), 0);
            case 1: return shellStack.getOrDefault(ModDataComponents.DRIP_CAULDRON_MB_1.get(), 0);
            case 2: return shellStack.getOrDefault(ModDataComponents.DRIP_CAULDRON_MB_2.get(), 0);
            case 3: return shellStack.getOrDefault(ModDataComponents.DRIP_CAULDRON_MB_3.get(), 0);
            case 4: return shellStack.getOrDefault(ModDataComponents.DRIP_CAULDRON_MB_4.get(), 0);
            default: return 0;
        }
    }

    private int getCauldronProgress(ItemStack shellStack, int cauldronIndex) {
        switch (cauldronIndex) {
            case 0: return shellStack.getOrDefault(ModDataComponents.DRIP_PROGRESS_0.get(), 0);
            case 1: return shellStack.getOrDefault(ModDataComponents.DRIP_PROGRESS_1.get(), 0);
            case 2: return shellStack.getOrDefault(ModDataComponents.DRIP_PROGRESS_2.get(), 0);
            case 3: return shellStack.getOrDefault(ModDataComponents.DRIP_PROGRESS_3.get(), 0);
            case 4: return shellStack.getOrDefault(ModDataComponents.DRIP_PROGRESS_4.get(), 0);
            default: return 0;
        }
    }

    /**
     * Order matters: bounds test, enable toggle, title bar, any open prompt, lock check, then
     * slots and the selector button. Clicks outside return false. Every click inside either goes
     * to super or is consumed, so the screen behind never receives it.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;

        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;

        // Not consumed, so other widgets and the screen still get clicks outside this widget.
        if (!inside) return false;

        // Record interaction to drive idle fade (logo/avatar) for this widget type
        OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM);
        // Only lasts until the next frame, when renderMainContent recomputes logoMode from the
        // idle timer that was just reset.
        logoMode = false;

        // Enable/disable toggle button
        int dripstoneX = x + w - CONTROL_BUTTON_SIZE * 2 - 4;
        int dripstoneY = y + 2;

        if (mouseX >= dripstoneX && mouseX <= dripstoneX + CONTROL_BUTTON_SIZE &&
            mouseY >= dripstoneY && mouseY <= dripstoneY + CONTROL_BUTTON_SIZE) {
            // Toggle enable/disable
            boolean currentState = OverlayConfig.DRIPSTONE_FARM_ENABLED.get();
            // Only the config flag flips here; no packet is sent from this branch.
            OverlayConfig.DRIPSTONE_FARM_ENABLED.set(!currentState);
            try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
            return true;
        }
        

        // Title bar: allow parent to handle (dragging or programmatic dragging in edit mode)
        if (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w) {
            // Title bar clicks cancel an open modal; otherwise they go to the parent. The modal's
            // own title-bar cancel check below is therefore never reached through this path.
            if (pendingForceIndex >= 0 || pendingTakeSourceIndex >= 0) {
                pendingForceIndex = -1;
                pendingTakeSourceIndex = -1;
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // If any modal is open, handle modal interactions BEFORE parent handling
        if (pendingForceIndex >= 0) {
            // The prompt accepts only the source slot of the column that opened it. That slot's
            // position is recomputed here from colW 30 and gap 6.
            int idx = pendingForceIndex;
            int contentY = y + TITLE_BAR_HEIGHT + 1;
            // Cancel by clicking on title bar
            if (inside(x, y, w, TITLE_BAR_HEIGHT, (int)mouseX, (int)mouseY)) { pendingForceIndex = -1; return true; }
            // Canonical rows geometry when unlocked
            int countConf = Math.max(0, Math.min(5, cachedCauldronCount));
            if (countConf > 0) {
                int colWc = 30, gapc = 6; int contentWc = width - 8; int totalWc = countConf * colWc + (countConf - 1) * gapc;
                int startXc = x + 4 + (contentWc - totalWc) / 2; int topYc = contentY + 6; int cxc = startXc + idx * (colWc + gapc);
                if (inside(cxc + 6, topYc, 18, 18, (int)mouseX, (int)mouseY)) {
                    // Proactively update UI
                    LocalPlayer player = Minecraft.getInstance().player;
                    if (player != null) {
                        // The carried stack is the item on the cursor in the open container menu.
                        ItemStack carried = player.containerMenu.getCarried();
                        if (!carried.isEmpty()) {
                            Optional<FluidStack> opt = FluidUtil.getFluidContained(carried);
                            if (opt.isPresent()) {
                                FluidStack fs = opt.get();
                                // The guess is written only for 1000 mB or more. With less, the
                                // cache is left alone but the packet still goes out, and the
                                // server decides.
                                if (fs.getAmount() >= 1000) {
                                    cachedSourceFluids[idx] = new FluidStackData(fs.getFluid(), fs.getAmount());
                                    waitingForSync[idx] = true;
                                }
                            }
                        }
                    }
                    // The FORCE variant asks the server to replace the existing source. The prompt
                    // closes whether or not the server accepts.
                    PacketDistributor.sendToServer(new DripstoneFarmActionPacket(DripstoneFarmActionPacket.Action.FEED_SOURCE_BUCKET_FORCE, idx));
                    pendingForceIndex = -1;
                    return true;
                }
            }
            // Clicks inside content area are trapped by modal; other areas fall through
            if (inside(x, contentY, w, h - (contentY - y), (int)mouseX, (int)mouseY)) {
                return true;
            }
        }

        // Handle modal for take source bucket confirmation
        if (pendingTakeSourceIndex >= 0) {
            // Answered like the replace prompt, but the guess empties the column's source before
            // the server confirms.
            int idx = pendingTakeSourceIndex;
            int contentY = y + TITLE_BAR_HEIGHT + 1;
            // Cancel by clicking on title bar
            if (inside(x, y, w, TITLE_BAR_HEIGHT, (int)mouseX, (int)mouseY)) { pendingTakeSourceIndex = -1; return true; }
            // Canonical rows geometry when unlocked
            int countConf = Math.max(0, Math.min(5, cachedCauldronCount));
            if (countConf > 0) {
                int colWc = 30, gapc = 6; int contentWc = width - 8; int totalWc = countConf * colWc + (countConf - 1) * gapc;
                int startXc = x + 4 + (contentWc - totalWc) / 2; int topYc = contentY + 6; int cxc = startXc + idx * (colWc + gapc);
                if (inside(cxc + 6, topYc, 18, 18, (int)mouseX, (int)mouseY)) {
                    // Proactively update UI
                    cachedSourceFluids[idx] = FluidStackData.EMPTY;
                    waitingForSync[idx] = true; // Mark as potentially desynced when taking source bucket
                    PacketDistributor.sendToServer(new DripstoneFarmActionPacket(DripstoneFarmActionPacket.Action.TAKE_SOURCE_BUCKET, idx));
                    pendingTakeSourceIndex = -1;
                    return true;
                }
            }
            // Clicks inside content area are trapped by modal; other areas fall through
            if (inside(x, contentY, w, h - (contentY - y), (int)mouseX, (int)mouseY)) {
                return true;
            }
        }

        // Locked widget: let the parent handle the click
        if (!isUnlocked()) {
            // A locked widget gets no slot handling; the parent decides what the click does.
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // Content area clicks only when unlocked: handle slots
        int contentY = y + TITLE_BAR_HEIGHT + 1;

        // Matches the 4-pixel inset on each side in renderMainContent, so column x positions line
        // up with what is drawn.
        int contentW = width - 8; // Account for padding
        
        int count = Math.max(0, Math.min(5, cachedCauldronCount));
        if (count > 0) {
            int colW = 30, gap = 6;
            int totalW = count * colW + (count - 1) * gap;
            int startX = x + 4 + (contentW - totalW) / 2;
            int topY = contentY + 6;
            // Rows are 26 pixels apart, SLOT_SIZE plus 8.
            int midY = topY + 26;
            int botY = midY + 26;
            
            for (int i = 0; i < count; i++) {
                int cx = startX + i * (colW + gap);
                if (inside(cx + 6, topY, 18, 18, (int)mouseX, (int)mouseY)) {
                    // A click on a source slot is consumed even when nothing is sent, for example
                    // with an empty cursor.
                    LocalPlayer player = Minecraft.getInstance().player; if (player == null) return true;
                    ItemStack carried = player.containerMenu.getCarried();
                    if (!carried.isEmpty()) {
                        FluidStackData src = cachedSourceFluids[i];
                        // An empty source takes any carried item. The packet goes out even when no
                        // fluid is found, and the server decides whether the item is valid.
                        if (src.isEmpty()) {
                            // Target slot empty: proactively show filled placeholder and lock until server catches up
                            Optional<FluidStack> opt = FluidUtil.getFluidContained(carried);
                            if (opt.isPresent()) {
                                FluidStack fs = opt.get();
                                if (fs.getAmount() >= 1000) {
                                    cachedSourceFluids[i] = new FluidStackData(fs.getFluid(), fs.getAmount());
                                    waitingForSync[i] = true;
                                }
                            }
                            PacketDistributor.sendToServer(new DripstoneFarmActionPacket(DripstoneFarmActionPacket.Action.FEED_SOURCE_BUCKET, i));
                        } else {
                            // Ask for confirmation when a different fluid is carried
                            Optional<FluidStack> opt = FluidUtil.getFluidContained(carried);
                            if (opt.isPresent()) {
                                FluidStack fs = opt.get();
                                // The same fluid, or less than 1000 mB, does nothing. Only a full
                                // container of a different fluid, compared with ==, opens the
                                // replace prompt.
                                if (fs.getAmount() >= 1000 && src.fluid() != fs.getFluid()) {
                                    openConfirmChangeFluid(i);
                                }
                            }
                        }
                    }
                    // Allow taking the source fluid back with an empty bucket
                    if (!carried.isEmpty() && carried.is(Items.BUCKET)) {
                        // Only an empty bucket on the cursor can open the take prompt, and only
                        // when the cached source is set.
                        FluidStackData src = cachedSourceFluids[i];
                        if (!src.isEmpty()) {
                            // Show confirmation modal for taking source
                            openConfirmTakeSource(i);
                        }
                    }
                    return true;
                }
                // Output slot: with an empty bucket in hand and no output item, the bucket is
                // placed to catch drips.
                if (inside(cx + 6, botY, 18, 18, (int)mouseX, (int)mouseY)) {
                    LocalPlayer player = Minecraft.getInstance().player; if (player == null) return true;
                    ItemStack carried = player.containerMenu.getCarried();
                    if (!carried.isEmpty() && carried.is(Items.BUCKET)) {
                        ItemStack out = WidgetDataHelper.getDripBottomItemAt(player, i);
                        if (out.isEmpty()) {
                            PacketDistributor.sendToServer(new DripstoneFarmActionPacket(DripstoneFarmActionPacket.Action.PLACE_BOTTOM_BUCKET, i));
                            return true;
                        }
                    }
                    // Read again because the bucket branch above falls through when the slot
                    // already holds an item.
                    ItemStack out = WidgetDataHelper.getDripBottomItemAt(player, i);
                    if (!out.isEmpty()) {
                        int mb = WidgetDataHelper.getDripCauldronMbAt(player, i);
                        // A full cauldron with a source collects a filled bucket; any other output
                        // is taken back as it is. Example: 1000 mB with water set sends
                        // COLLECT_OUTPUT_BUCKET, and 400 mB sends TAKE_BOTTOM_ITEM.
                        if (mb >= 1000 && !cachedSourceFluids[i].isEmpty()) {
                            PacketDistributor.sendToServer(new DripstoneFarmActionPacket(DripstoneFarmActionPacket.Action.COLLECT_OUTPUT_BUCKET, i));
                        } else {
                            PacketDistributor.sendToServer(new DripstoneFarmActionPacket(DripstoneFarmActionPacket.Action.TAKE_BOTTOM_ITEM, i));
                        }
                        return true;
                    }
                    // Empty output with nothing useful in hand is still consumed.
                    return true;
                }
                // Handle target container selector button clicks - only when shell has auto-transfer enabled AND 3+ cauldrons
                LocalPlayer localPlayer = Minecraft.getInstance().player;
                if (localPlayer != null) {
                    // The selector is tested per column after both slot checks, using the cauldron
                    // count from WidgetDataHelper rather than the cached one.
                    ItemStack shellStack = ShellItem.findWornshell(localPlayer);
                    int cauldronCount = WidgetDataHelper.getDripCauldronCount(localPlayer);
                    boolean hasAutoTransfer = !shellStack.isEmpty() &&
                        shellStack.getOrDefault(ModDataComponents.DRIP_AUTO_TRANSFER_ENABLED.get(), false);
                    
                    if (hasAutoTransfer && cauldronCount >= 3) {
                        int buttonY = botY + SLOT_SIZE + 2;
                        int buttonW = 16;
                        int buttonH = 12;
                        int buttonX = cx + 8;
                        
                        if (inside(buttonX, buttonY, buttonW, buttonH, (int)mouseX, (int)mouseY)) {
                            // Cycle through available options only (positions only)
                            int[] validTargets = WidgetDataHelper.getValidDripTargetContainers(Minecraft.getInstance().player, i);
                            // The cycle packet below is sent even when this list is empty; only
                            // the local guess is skipped.
                            if (validTargets.length > 0) {
                                // Find current index in valid targets
                                int currentIndex = -1;
                                // If the cached target is not in the list, currentIndex stays -1
                                // and the next pick is the first entry.
                                for (int j = 0; j < validTargets.length; j++) {
                                    if (validTargets[j] == cachedTargetContainers[i]) {
                                        currentIndex = j;
                                        break;
                                    }
                                }
                                
                                // Get next valid target
                                int nextIndex = (currentIndex + 1) % validTargets.length;
                                // Wraps to the start after the last entry. Example: with {0, 2, 4}
                                // and target 4, the index goes from 2 to 0 and the button shows X.
                                int nextTarget = validTargets[nextIndex];
                                cachedTargetContainers[i] = nextTarget;
                                // Keeps the guessed target on screen. Sync ends the wait when the
                                // server's target, fluid and bottom item all match, or when the
                                // tick limit is passed.
                                waitingForSync[i] = true;
                            }
                            
                            // Send packet to server
                            PacketDistributor.sendToServer(new DripstoneFarmActionPacket(DripstoneFarmActionPacket.Action.CYCLE_TARGET_CONTAINER, i));
                            return true;
                        }
                    }
                }
            }
        }
        
        // Click anywhere else - consume to prevent dragging parent window
        return true;
    }

    /**
     * A drag over the content is swallowed unless this widget is already being dragged with the
     * left button, so slot clicks don't move the panel. Title-bar drags and drags outside the
     * widget go to the parent.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        // Only allow parent dragging via title bar, content area click-through
        if (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w) {
            // Title bar - allow parent dragging
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        } else if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            // Content area - only allow if this widget IS being dragged, otherwise consume
            if (this.isDragging && button == 0) {
                return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
            } else {
                return true; // Consume to prevent parent dragging
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Mirrors mouseDragged, so a release over the content reaches the parent only while this
     * widget's own left-button drag is ending.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        // Only allow parent for title bar drag end, content area just click handling
        if (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w) {
            return super.mouseReleased(mouseX, mouseY, button);
        } else if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            // Content area - only call super if this widget IS being dragged
            if (this.isDragging && button == 0) {
                return super.mouseReleased(mouseX, mouseY, button);
            } else {
                return true; // Consume the event
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Narrates only the widget title.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("nomadsshell.widget.dripstone_farm"));
    }

    /**
     * Locked widgets skip sync and keep the values loaded at construction.
     */
    public void tick() {
        if (!isUnlocked()) return;
        syncFromshellData();
    }

    /**
     * Reads the count and all five columns on each call, whatever the count, so a column that
     * appears later already holds current values.
     */
    private void syncFromshellData() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Stored as reported. renderMainContent and mouseClicked clamp it to 0..5 where they
        // index.
        cachedCauldronCount = WidgetDataHelper.getDripCauldronCount(mc.player);

        for (int i = 0; i < 5; i++) {
            // Get server data
            FluidStackData serverFluid = WidgetDataHelper.getDripSourceFluidAt(mc.player, i);
            int serverMb = WidgetDataHelper.getDripCauldronMbAt(mc.player, i);
            ItemStack serverBottom = WidgetDataHelper.getDripBottomItemAt(mc.player, i);
            int serverTargetContainer = WidgetDataHelper.getDripTargetContainerAt(mc.player, i);

            // While a column waits for confirmation, the server's fluid and target are compared
            // but not copied, so the guessed values stay on screen until they match or the wait
            // runs out. The mB reading and bottom item are always taken from the server.
            if (waitingForSync[i]) {
                // We're waiting for server confirmation - check if server data matches our cached data
                boolean matches = true;

                // The wait ends when fluid, target and bottom item all match the server at once.
                // Any mismatch keeps this column on its local guess until the wait runs out.
                if (!cachedSourceFluids[i].equals(serverFluid)) {
                    matches = false;
                }
                if (cachedTargetContainers[i] != serverTargetContainer) {
                    matches = false;
                }
                // cachedBottomItems holds the stack seen on the last tick, so the compare looks for
                // the server's bottom item to be unchanged since then.
                if (!ItemStack.matches(cachedBottomItems[i], serverBottom)) {
                    matches = false;
                }
                // Copied on every waiting tick, so a bottom item that changes each tick keeps the
                // wait going until the limit.
                cachedBottomItems[i] = serverBottom.copy();

                // Example: a refused action never matches, so on the 21st tick the counter reaches
                // 21, the wait ends, and the next sync copies server values.
                if (matches || ++syncWaitTicks[i] > SYNC_WAIT_LIMIT) {
                    // Server confirmed our changes, or never answered: stop waiting
                    waitingForSync[i] = false;
                    syncWaitTicks[i] = 0;
                }

                // Always update MB from server, but keep local UI state
                cachedCauldronMb[i] = serverMb;
            } else {
                // Normal sync - update all cached data
                // Detect external changes (e.g., animation end empties slot)
                if (!cachedSourceFluids[i].equals(serverFluid)) {
                    cachedSourceFluids[i] = serverFluid;
                }
                cachedCauldronMb[i] = serverMb;
                if (!ItemStack.matches(cachedBottomItems[i], serverBottom)) {
                    cachedBottomItems[i] = serverBottom.copy();
                }
                // Copied every tick, so when no wait is active a server-side target change shows
                // within one tick.
                cachedTargetContainers[i] = serverTargetContainer;
            }
        }
    }

    /**
     * Used by the constructor. It runs the same sync as tick but without the unlock check.
     */
    private void syncFromServerData() {
        syncFromshellData();
    }

    /**
     * Draws an 18-pixel square with the theme fill and border. The caller draws any item over it.
     */
    private void drawSlot(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        g.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, Theme.slotFill());
        g.renderOutline(x, y, SLOT_SIZE, SLOT_SIZE, Theme.slotBorder());
    }

    /**
     * Inclusive on both edges, so the area spans w+1 by h+1 pixels. Example: x 10 and w 18 accept
     * mouseX 10 through 28.
     */
    private boolean inside(int x, int y, int w, int h, int mouseX, int mouseY) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    /**
     * Identity check against the registered lava fluid, so flowing lava and every other fluid
     * return false.
     */
    private boolean isLava(FluidStackData fluid) {
        return fluid.fluid() == Fluids.LAVA;
    }

    /**
     * Wraps the already translated string as a literal component, so it is not translated again.
     */
    private void drawTooltip(GuiGraphics g, String text, int mouseX, int mouseY) {
        g.renderTooltip(font, Component.literal(text), mouseX, mouseY);
    }

    /**
     * Greedy wrap on single spaces: a word joins the current line while the font width fits,
     * otherwise the line is closed and the word starts a new one. A word wider than maxWidth ends
     * up on a line of its own and overflows. An empty message yields no lines, so the prompt draws
     * nothing.
     */
    private List<String> wrapToWidth(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (font.width(testLine) <= maxWidth) {
                currentLine = new StringBuilder(testLine);
            } else {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    // Word is too long, add it anyway
                    lines.add(word);
                }
            }
        }
        
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        return lines;
    }

    /**
     * Only records the column. The prompt appears on the next render and is answered by the next
     * click.
     */
    private void openConfirmChangeFluid(int cauldronIndex) {
        this.pendingForceIndex = cauldronIndex;
    }
    
    /**
     * Records the column for the take prompt in the same way as openConfirmChangeFluid.
     */
    private void openConfirmTakeSource(int cauldronIndex) {
        this.pendingTakeSourceIndex = cauldronIndex;
    }
}
