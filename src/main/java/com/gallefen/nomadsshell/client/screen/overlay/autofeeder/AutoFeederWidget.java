/*
 * Draws and handles input for a draggable overlay panel that edits the worn shell's auto-feeder
 * settings on the client. When the shell's AUTO_FEEDER tier is 1 or more, the panel shows three
 * feeding-behavior buttons, four food ghost slots, and a fifth tag-filter slot with minus,
 * allow/deny and plus mini buttons beneath it. The render, click, scroll and tooltip methods each
 * recompute the same pixel layout from getX and getY, so any offset change must be copied to all
 * of them. Per-player edits go out as server packets, some also set locally through
 * WidgetDataHelper, while position, pin, image mode and the enable flag are saved to
 * OverlayConfig.
 */
package com.gallefen.nomadsshell.client.screen.overlay.autofeeder;

import com.gallefen.nomadsshell.client.screen.overlay.LockableWidget;
import com.gallefen.nomadsshell.client.screen.overlay.OverlayIdleState;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.UpdateAutoFeederFoodPacket;
import com.gallefen.nomadsshell.network.UpdateAutoFeederSettingsPacket;
import com.gallefen.nomadsshell.network.UpdateAutoFeederTagFilterPacket;
import com.gallefen.nomadsshell.network.UpdateAutoFeederTagRecorderGhostPacket;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The widget's own state is only the logo flag and two selection cursors. Everything else is read
 * fresh on each call from the local player, the worn shell and OverlayConfig.
 */
public class AutoFeederWidget extends LockableWidget {
    private final IShellMenu menu;
    /**
     * True while the panel is collapsed to a centred food icon. It is recomputed on every frame in
     * renderMainContent and set back to false by any click inside the panel bounds.
     */
    private boolean logoMode = false;
    
    // Tag selector colors
    private static final int TAG_BORDER_COLOR = 0xFF9B59B6;
    /**
     * Fixed ARGB colours for the tag slot's frame and fill. Unlike the food slots, they do not
     * come from Theme, so they stay the same in light and dark themes.
     */
    private static final int TAG_BG_COLOR = 0xFF3B2B3B;
    
    // Control button constants
    private static final int MINI_BTN = 6;
    
    // Feeding behavior button constants
    private static final int FEEDING_BTN_WIDTH = 40;
    /**
     * Each feeding button is 40x12. Three of them with 2 px gaps span x+4 to x+128, which fits in
     * the fixed 140 px width. The height also sets how far below the buttons the slot row starts.
     */
    private static final int FEEDING_BTN_HEIGHT = 12;
    private static final int FEEDING_BTN_SPACING = 2;
    // Tag selection index (0-based).
    private int selectedTagRemoveIdx = 0;
    /**
     * Index into the tag ghost's tag keys that the plus button will add. selectedTagRemoveIdx
     * above points into the assigned filter list instead. Both cursors live only in this instance
     * and are never saved. This one is wrapped with floorMod where it is used, so it may exceed
     * the key count after the ghost changes.
     */
    private int selectedTagGhostIdx = 0;
    
    /**
     * The position is read from config before super runs and the pin state is restored afterwards.
     * Dimensions are computed at once, so the bounds checks work before the first frame is drawn.
     */
    public AutoFeederWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.auto_feeder"), font,
                WidgetUnlockSystem.WidgetType.AUTO_FEEDER, menu);
        this.menu = menu;
        // isPinned is assigned directly rather than through togglePin, so restoring the value does
        // not write the config again.
        this.isPinned = OverlayConfig.AUTO_FEEDER_PINNED.get();
        updateWidgetDimensions();
    }
    
    /**
     * A stored 0 counts as unset, so the caller's default is used whenever the saved coordinate is
     * exactly 0. For example, config 0 with default 200 gives 200, and config 150 gives 150.
     */
    private static int loadPositionX(int defaultX) {
        int configX = OverlayConfig.AUTO_FEEDER_X.get();
        return configX != 0 ? configX : defaultX;
    }
    
    /**
     * Same rule as loadPositionX, applied to the vertical coordinate and AUTO_FEEDER_Y.
     */
    private static int loadPositionY(int defaultY) {
        int configY = OverlayConfig.AUTO_FEEDER_Y.get();
        return configY != 0 ? configY : defaultY;
    }
    
    @Override
    protected void updateWidgetDimensions() {
        // Only the height varies, with tier, while the width stays at 140. renderMainContent calls
        // this on every frame, so the bounds follow tier changes or a removed shell.
        int requiredHeight = calculateRequiredHeight();
        this.width = 140;
        this.height = requiredHeight;
    }
    
    /**
     * Starts at 20. When the worn shell's AUTO_FEEDER tier is 1 or more, it adds 22 for the
     * feeding button row and 16 for the slot row, giving 58. Without a player, without a worn
     * shell, or below tier 1 it stays at 20, and the floor below raises it to 36.
     */
    private int calculateRequiredHeight() {
        int height = 20; // Base height
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p != null) {
            ItemStack shell = ShellItem.findWornshell(p);
            if (!shell.isEmpty()) {
                WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.AUTO_FEEDER;
                WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
                int tierLevel = currentTier.getLevel();
                if (tierLevel >= 1) {
                    height += 22; // Feeding behavior buttons
                    height += 16; // Content area (4 food slots + 1 tag selector, same row)
                }
            }
        }
        // The 36 px floor keeps room for the 12 px title bar and the centred logo when no content
        // rows are shown.
        return Math.max(height, 36);
    }
    
    /**
     * Left empty: all drawing for this widget happens in renderMainContent and
     * renderControlButtons.
     */
    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }
    
    @Override
    protected void renderMainContent(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Dimensions are refreshed before width and height are read, so the hover test and the
        // content background use the current tier's height.
        this.updateWidgetDimensions();
        int x = this.getX();
        int y = this.getY();
        int w = this.width;
        int h = this.height;
        
        boolean imageEnabled = OverlayConfig.AUTO_FEEDER_USE_IMAGE_MODE.get();
        // Logo mode needs both the image-mode option and the idle timeout. Hovering anywhere in
        // the panel, tested next with inclusive edges, shows the full panel again for that frame
        // without clearing the timeout.
        this.logoMode = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.AUTO_FEEDER);
        boolean hoveredWidget = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (this.logoMode && !hoveredWidget) {
            // The icon is centred in the area below the 12 px title bar. Neither the title bar nor
            // the content background is drawn in this mode.
            this.renderLogoIcon(g, x, y + 12, w, h - 12);
            return;
        }
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // With no player or no worn shell, nothing is drawn, not even the title bar, but the
        // widget keeps its 36 px minimum bounds.
        if (p == null) return;
        
        ItemStack shell = ShellItem.findWornshell(p);
        if (shell.isEmpty()) return;

        WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.AUTO_FEEDER;
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
        int tierLevel = currentTier.getLevel();
        
        // Draw title bar
        g.fill(x, y, x + w, y + 12, Theme.titleBarBg());
        // The border fill reaches one pixel beyond the title bar on the left, right and top. The
        // bar fill after it covers the inside again, so only that one-pixel rim remains.
        g.fill(x - 1, y - 1, x + w + 1, y + 12, Theme.panelBorder());
        g.fill(x, y, x + w, y + 12, Theme.titleBarBg());
        
        // Hover highlight
        boolean titleBarHovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 12;
        // The highlight also shows while dragging, so it stays when the cursor slips off the bar
        // mid-drag.
        if (titleBarHovered || isDragging) {
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            g.fill(x, y, x + w, y + 12, hoverOverlay);
        }
        
        // Content area
        int contentY = y + 12;
        int contentHeight = h - 12;
        // The background covers everything under the title bar: 46 px at tier 1 or more, or 24 px
        // at the 36 px minimum.
        g.fill(x, contentY, x + w, contentY + contentHeight, Theme.panelBg());
        
        // Render 4 food slots + 1 tag selector (tier 1+)
        if (tierLevel >= 1) {
            // Feeding behavior buttons above slots
            this.renderFeedingBehaviorButtons(g, x, contentY, mouseX, mouseY);
            // Tooltips are drawn before the slots, yet appear above them because renderTooltip
            // translates to z 1000.
            this.renderFeedingBehaviorTooltips(g, x, contentY, mouseX, mouseY);
            
            int startX = x + 4;
            // Slots start at contentY+4 for the button top, plus the 12 px button height, plus a 4
            // px gap. That puts them 32 px below the widget top, which the click and scroll
            // handlers repeat as y+12+4+FEEDING_BTN_HEIGHT+4.
            int startY = contentY + 4 + FEEDING_BTN_HEIGHT + 4; // Moved down to account for buttons
            
            // Render 4 food slots
            for (int i = 0; i < 4; i++) {
                // Slots sit 20 px apart, at x+4, x+24, x+44 and x+64. Each is 16 px wide with a
                // one-pixel border drawn by the four fills below.
                int slotX = startX + i * 20;
                int slotY = startY;
                
                g.fill(slotX, slotY, slotX + 16, slotY + 16, Theme.slotFill());
                g.fill(slotX - 1, slotY - 1, slotX + 17, slotY, Theme.slotBorder());
                g.fill(slotX - 1, slotY + 16, slotX + 17, slotY + 17, Theme.slotBorder());
                g.fill(slotX - 1, slotY - 1, slotX, slotY + 17, Theme.slotBorder());
                g.fill(slotX + 16, slotY - 1, slotX + 17, slotY + 17, Theme.slotBorder());
                
                ItemStack stack = WidgetDataHelper.getAutoFeederFood(p, i);
                if (!stack.isEmpty()) {
                    // A count-1 copy is drawn so the stored stack's amount never shows; the stored
                    // stack itself is left untouched.
                    ItemStack ghost = stack.copy();
                    ghost.setCount(1);
                    g.renderItem(ghost, slotX, slotY);
                }
            }
            
            // Render tag selector slot (5th slot position)
            int tagSlotX = startX + 4 * 20 + 4;
            int tagSlotY = startY;
            List<ResourceLocation> autoFeederTags = WidgetDataHelper.getAutoFeederTags(p);
            boolean whitelist = WidgetDataHelper.isAutoFeederTagWhitelist(p);
            // Controls are drawn below the slot (controlsBelow true), matching the hit tests,
            // which place them at tagSlotY+18.
            drawTagSelectorSlot(g, tagSlotX, tagSlotY, autoFeederTags.size(), whitelist, true, this.selectedTagRemoveIdx);
            
            // Render tag recorder ghost item if present
            ItemStack tagGhost = WidgetDataHelper.getAutoFeederTagGhost(p);
            // The tag ghost is drawn after the slot frame and controls, so it sits on top of the
            // purple fill, again as a count-1 copy.
            if (!tagGhost.isEmpty()) {
                ItemStack ghost = tagGhost.copy();
                ghost.setCount(1);
                g.renderItem(ghost, tagSlotX, tagSlotY);
            }
        }
    }
    
    @Override
    protected String getContextMenuLabel() {
        // The label names the action a right-click menu entry would take, so it is the reverse of
        // the current image-mode setting.
        boolean enabled = OverlayConfig.AUTO_FEEDER_USE_IMAGE_MODE.get();
        return enabled ? Component.translatable("nomadsshell.ui.disable_image_mode").getString() : Component.translatable("nomadsshell.ui.enable_image_mode").getString();
    }

    @Override
    protected void handleContextMenuAction() {
        boolean enabled = OverlayConfig.AUTO_FEEDER_USE_IMAGE_MODE.get();
        // Flips the option, then saves. A failed save is swallowed, so the new value still applies
        // for this session.
        OverlayConfig.AUTO_FEEDER_USE_IMAGE_MODE.set(!enabled);
        try { OverlayConfig.SPEC.save(); } catch (Exception e) {}
    }
    
    private void renderLogoIcon(GuiGraphics guiGraphics, int x, int contentY, int currentWidth, int currentHeight) {
        int iconSize = 16;
        // Centres a 16 px icon. With the 140 px width and a 58 px panel, the caller passes a 46 px
        // area, so the icon lands at x+62 and 15 px below the title bar.
        int iconX = x + (currentWidth - iconSize) / 2;
        int iconY = contentY + (currentHeight - iconSize) / 2;
        guiGraphics.blit(Theme.icon("food"), iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Inactive widgets, and clicks outside the inclusive bounds, return false so the screen
        // can route the click elsewhere.
        if (!isActive()) return false;
        int x = getX(); int y = getY(); int w = this.width; int h = this.height;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (!inside) return false;
        
        // Any click inside counts as activity: it resets the idle timer and leaves logo mode
        // immediately, before any button is tested.
        OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.AUTO_FEEDER);
        this.logoMode = false;
        
        // Auto-feeder toggle button
        int autoFeederX = x + w - 8 - 4 - 8; // Ultra compact: auto-feeder is 8px  
        int autoFeederY = y + 2;
        if (mouseX >= autoFeederX && mouseX <= autoFeederX + 8 && mouseY >= autoFeederY && mouseY <= autoFeederY + 8) {
            boolean currentState = OverlayConfig.AUTO_FEEDER_ENABLED.get();
            // The master enable flag lives only in the client OverlayConfig; no packet is sent for
            // it here.
            OverlayConfig.AUTO_FEEDER_ENABLED.set(!currentState);
            try { OverlayConfig.SPEC.save(); } catch (Exception e) {}
            return true;
        }
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // From here on, a missing player or worn shell returns false, so such clicks never reach
        // super.mouseClicked.
        if (p == null) return false;
        
        ItemStack shell = ShellItem.findWornshell(p);
        if (shell.isEmpty()) return false;

        WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.AUTO_FEEDER;
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
        int tierLevel = currentTier.getLevel();
        
        // Handle food slot clicks (tier 1+)
        if (tierLevel >= 1) {
            int startX = x + 4;
            // Must match renderMainContent: the slot row starts at y+32.
            int startY = y + 12 + 4 + FEEDING_BTN_HEIGHT + 4; // Updated to account for buttons
            int slotCount = 4;
            
            for (int i = 0; i < slotCount; i++) {
                int slotX = startX + i * 20;
                int slotY = startY;
                // Both edges are inclusive, so the hit area is 17x17. Slots are 20 px apart, so
                // neighbouring areas never overlap.
                if (mouseX >= slotX && mouseX <= slotX + 16 && mouseY >= slotY && mouseY <= slotY + 16) {
                    // Left-click: place ghost item
                    if (button == 0) {
                        // Hold item to place ghost
                        ItemStack carried = mc.player.containerMenu.getCarried();
                        if (!carried.isEmpty()) {
                            // Validate the item is edible before allowing placement
                            if (isEdibleItem(carried, p)) {
                                // Set ghost item locally
                                WidgetDataHelper.setAutoFeederFood(p, i, carried.copy());
                                // Send packet to server
                                PacketDistributor.sendToServer(new UpdateAutoFeederFoodPacket(i, carried.copy()));
                            } else {
                                // Show message that item is not edible
                                mc.player.displayClientMessage(Component.translatable("nomadsshell.autofeeder.non_edible"), true);
                            }
                        }
                    } else if (button == 1) {
                        // Right-click: remove ghost item
                        WidgetDataHelper.setAutoFeederFood(p, i, ItemStack.EMPTY);
                        // Clearing sends ItemStack.EMPTY to both places, so client and server
                        // agree that the slot is empty.
                        PacketDistributor.sendToServer(new UpdateAutoFeederFoodPacket(i, ItemStack.EMPTY));
                    }
                    // Any button on a slot consumes the click. That includes a left click with an
                    // empty cursor and a middle click, which change nothing.
                    return true;
                }
            }
        }
        
        // Handle tag slot and whitelist toggle clicks (tier 1+)
        if (tierLevel >= 1) {
            int startX = x + 4;
            int startY = y + 12 + 4 + FEEDING_BTN_HEIGHT + 4; // Updated to account for buttons
            // Same x+88 as in renderMainContent; the row's y is again y+32.
            int tagSlotX = startX + 4 * 20 + 4; // 5th slot position
            int tagSlotY = startY;
            
            // Tag slot click - delegate to tag selector logic
            if (mouseX >= tagSlotX && mouseX <= tagSlotX + 16 && mouseY >= tagSlotY && mouseY <= tagSlotY + 16) {
                // handleTagSelectorClick repeats the hit tests, so its tag-slot branch runs for
                // this click.
                handleTagSelectorClick(tagSlotX, tagSlotY, mouseX, mouseY, button);
                return true;
            }
            
            // Control button clicks (only if not clicking on tag slot)
            int cx = tagSlotX + 8;
            int cy = tagSlotY + 16 + 2; // controls below
            int spacing = 2;
            int totalW = MINI_BTN * 3 + spacing * 2;
            int startXControls = cx - totalW / 2;
            int minusX = startXControls;
            int wlX = startXControls + MINI_BTN + spacing;
            int plusX = wlX + MINI_BTN + spacing;
            
            // Check if any control button was clicked
            if ((mouseX >= minusX && mouseX <= minusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) ||
                (mouseX >= wlX && mouseX <= wlX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) ||
                (mouseX >= plusX && mouseX <= plusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN)) {
                // Delegated with the same slot origin, so the handler rebuilds identical button
                // rectangles and picks the one under the cursor.
                handleTagSelectorClick(tagSlotX, tagSlotY, mouseX, mouseY, button);
                return true;
            }
        }
        
        // Handle feeding behavior button clicks (tier 1+)
        if (tierLevel >= 1) {
            // The feeding buttons occupy y+16 to y+28, above the slot row, so a click can never
            // hit both a button and a slot.
            if (handleFeedingBehaviorButtonClick(mouseX, mouseY, button, x, y)) {
                return true;
            }
        }
        
        // Remaining clicks inside the panel, such as on the title bar or the pin button, go to
        // LockableWidget.
        return super.mouseClicked(mouseX, mouseY, button);
    }
    private void handleTagSelectorClick(int slotX, int slotY, double mouseX, double mouseY, int button) {
        Minecraft mc = Minecraft.getInstance();
        // Every branch below tests one rectangle and then returns, so a click triggers at most one
        // action.
        if (mc.player == null) return;
        
        // Check if click is on control buttons
        int cx = slotX + 8;
        int cy = slotY + 16 + 2; // controls below
        int spacing = 2;
        int totalW = MINI_BTN * 3 + spacing * 2;
        int startX = cx - totalW / 2;
        int minusX = startX;
        int wlX = startX + MINI_BTN + spacing;
        int plusX = wlX + MINI_BTN + spacing;
        
        // Left '-' (remove)
        if (mouseX >= minusX && mouseX <= minusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) {
            if (button == 0) {
                // remove tag at selected idx
                List<ResourceLocation> tags = new ArrayList<>(WidgetDataHelper.getAutoFeederTags(mc.player));
                // Works on a copy of the filter list and checks that the cursor is in range, so an
                // empty list or a stale index does nothing.
                if (!tags.isEmpty() && selectedTagRemoveIdx >= 0 && selectedTagRemoveIdx < tags.size()) {
                    tags.remove(selectedTagRemoveIdx);
                    boolean whitelist = WidgetDataHelper.isAutoFeederTagWhitelist(mc.player);
                    // Only the packet carries the change. Unlike the food slots, no local setter
                    // is called, so the drawn filter changes only when WidgetDataHelper returns
                    // the new list.
                    PacketDistributor.sendToServer(new UpdateAutoFeederTagFilterPacket(tags, whitelist));
                    // Keeps the cursor at the same position or on the new last entry. With 3 tags
                    // and index 2, removal leaves 2 tags and index 1. When the list becomes empty,
                    // min gives -1 and max brings it back to 0.
                    selectedTagRemoveIdx = Math.max(0, Math.min(selectedTagRemoveIdx, tags.size() - 1));
                }
            }
            return;
        }
        
        // Middle whitelist toggle
        if (mouseX >= wlX && mouseX <= wlX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) {
            if (button == 0) {
                List<ResourceLocation> tags = WidgetDataHelper.getAutoFeederTags(mc.player);
                boolean whitelist = WidgetDataHelper.isAutoFeederTagWhitelist(mc.player);
                // Resends the current tag list with the mode inverted; the list from
                // WidgetDataHelper is passed without a local copy.
                PacketDistributor.sendToServer(new UpdateAutoFeederTagFilterPacket(tags, !whitelist));
            }
            return;
        }
        
        // Right '+' (add)
        if (mouseX >= plusX && mouseX <= plusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) {
            if (button == 0) {
                ItemStack ghost = WidgetDataHelper.getAutoFeederTagGhost(mc.player);
                if (!ghost.isEmpty()) {
                    List<ResourceLocation> keys = getItemTagKeys(ghost);
                    if (!keys.isEmpty()) {
                        // floorMod wraps an index left over from an earlier ghost: index 5 with 3
                        // keys picks key 2.
                        ResourceLocation sel = keys.get(Math.floorMod(selectedTagGhostIdx, keys.size()));
                        List<ResourceLocation> tags = new ArrayList<>(WidgetDataHelper.getAutoFeederTags(mc.player));
                        // A tag already in the filter is not added twice; in that case the click
                        // sends nothing.
                        if (!tags.contains(sel)) {
                            tags.add(sel);
                            boolean whitelist = WidgetDataHelper.isAutoFeederTagWhitelist(mc.player);
                            PacketDistributor.sendToServer(new UpdateAutoFeederTagFilterPacket(tags, whitelist));
                            // Points the minus cursor at the tag just appended, so an immediate
                            // minus click removes it again.
                            selectedTagRemoveIdx = tags.size() - 1;
                        }
                    }
                }
            }
            return;
        }
        
        // Tag slot click handling (place/remove tag recorder item)
        if (mouseX >= slotX && mouseX <= slotX + 16 && mouseY >= slotY && mouseY <= slotY + 16) {
            if (button == 0) {
                ItemStack carried = mc.player.containerMenu.getCarried();
                // Any non-empty item is accepted here; unlike the food slots, no edibility check
                // is made.
                if (!carried.isEmpty()) {
                    // Set ghost item locally (like food slots)
                    WidgetDataHelper.setAutoFeederTagGhost(mc.player, carried.copy());
                    // Send packet to server
                    PacketDistributor.sendToServer(new UpdateAutoFeederTagRecorderGhostPacket(carried.copy()));
                    // Prepare tag ghost selection; reset idx to 0
                    getItemTagKeys(carried);
                    // Resets the ghost cursor, so the plus button starts from the new item's first
                    // tag.
                    selectedTagGhostIdx = 0;
                }
            } else if (button == 1) {
                // Clear ghost locally (like food slots)
                WidgetDataHelper.setAutoFeederTagGhost(mc.player, ItemStack.EMPTY);
                PacketDistributor.sendToServer(new UpdateAutoFeederTagRecorderGhostPacket(ItemStack.EMPTY));
            } else if (button == 2) {
                // toggle whitelist
                List<ResourceLocation> tags = WidgetDataHelper.getAutoFeederTags(mc.player);
                boolean whitelist = WidgetDataHelper.isAutoFeederTagWhitelist(mc.player);
                // A middle click on the slot also flips allow/deny, with the same packet as the
                // toggle button.
                PacketDistributor.sendToServer(new UpdateAutoFeederTagFilterPacket(tags, !whitelist));
            }
        }
    }
    
    private boolean handleFeedingBehaviorButtonClick(double mouseX, double mouseY, int button, int x, int y) {
        // Left click only: other buttons return false, so mouseClicked falls through to super.
        if (button != 0) return false; // Only left click
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return false;
        
        // The button row starts 4 px under the title bar, the same contentY+4 used by
        // renderFeedingBehaviorButtons.
        int buttonY = y + 12 + 4; // Below title bar
        boolean feedOnDamage = WidgetDataHelper.isAutoFeederFeedOnDamage(p);
        boolean waitForFullHunger = WidgetDataHelper.isAutoFeederWaitForFullHunger(p);
        boolean waitForFullDamage = WidgetDataHelper.isAutoFeederWaitForFullDamage(p);
        
        // First button: Feed on damage / Hunger only
        int btn1X = x + 4;
        int btn1Y = buttonY;
        if (mouseX >= btn1X && mouseX <= btn1X + FEEDING_BTN_WIDTH && 
            mouseY >= btn1Y && mouseY <= btn1Y + FEEDING_BTN_HEIGHT) {
            boolean newFeedOnDamage = !feedOnDamage;
            WidgetDataHelper.setAutoFeederFeedOnDamage(p, newFeedOnDamage);
            // Each button flips one flag and stores it locally, then sends all three flags in one
            // settings packet. The two unchanged values are the ones read just above.
            PacketDistributor.sendToServer(new UpdateAutoFeederSettingsPacket(newFeedOnDamage, waitForFullHunger, waitForFullDamage));
            return true;
        }
        
        // Second button: Immediate / Wait for full hunger
        int btn2X = btn1X + FEEDING_BTN_WIDTH + FEEDING_BTN_SPACING;
        int btn2Y = buttonY;
        if (mouseX >= btn2X && mouseX <= btn2X + FEEDING_BTN_WIDTH && 
            mouseY >= btn2Y && mouseY <= btn2Y + FEEDING_BTN_HEIGHT) {
            boolean newWaitForFullHunger = !waitForFullHunger;
            WidgetDataHelper.setAutoFeederWaitForFullHunger(p, newWaitForFullHunger);
            PacketDistributor.sendToServer(new UpdateAutoFeederSettingsPacket(feedOnDamage, newWaitForFullHunger, waitForFullDamage));
            return true;
        }
        
        // Third button (only visible when feedOnDamage is true): Any damage / Wait for full damage
        if (feedOnDamage) {
            int btn3X = btn2X + FEEDING_BTN_WIDTH + FEEDING_BTN_SPACING;
            int btn3Y = buttonY;
            if (mouseX >= btn3X && mouseX <= btn3X + FEEDING_BTN_WIDTH && 
                mouseY >= btn3Y && mouseY <= btn3Y + FEEDING_BTN_HEIGHT) {
                boolean newWaitForFullDamage = !waitForFullDamage;
                WidgetDataHelper.setAutoFeederWaitForFullDamage(p, newWaitForFullDamage);
                PacketDistributor.sendToServer(new UpdateAutoFeederSettingsPacket(feedOnDamage, waitForFullHunger, newWaitForFullDamage));
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Same inactive and outside-bounds rejection as mouseClicked, so scrolls elsewhere reach
        // the screen.
        if (!isActive()) return false;
        int x = getX(); int y = getY(); int w = this.width; int h = this.height;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (!inside) return false;
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return false;
        
        ItemStack shell = ShellItem.findWornshell(p);
        if (shell.isEmpty()) return false;

        WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.AUTO_FEEDER;
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
        int tierLevel = currentTier.getLevel();
        
        if (tierLevel >= 1) {
            int startX = x + 4;
            // The slot row again starts at y+32, with the tag slot at x+88.
            int startY = y + 12 + 4 + FEEDING_BTN_HEIGHT + 4; // Updated to account for buttons
            int tagSlotX = startX + 4 * 20 + 4; // 5th slot position
            int tagSlotY = startY;
            
            // Check if scrolling over the tag slot itself
            if (mouseX >= tagSlotX && mouseX <= tagSlotX + 16 && mouseY >= tagSlotY && mouseY <= tagSlotY + 16) {
                ItemStack ghost = WidgetDataHelper.getAutoFeederTagGhost(p);
                List<ResourceLocation> keys = ghost.isEmpty() ? List.of() : getItemTagKeys(ghost);
                if (!keys.isEmpty()) {
                    // Scrolling up (positive scrollY) steps back. floorMod wraps both ways, so
                    // from index 0 with 4 keys, scrolling up lands on 3.
                    int dir = scrollY > 0 ? -1 : 1; // scroll up -> previous
                    selectedTagGhostIdx = Math.floorMod(selectedTagGhostIdx + dir, keys.size());
                    // Idle time is recorded only when a cursor actually moves, and unlike a click,
                    // logoMode is not cleared here.
                    OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.AUTO_FEEDER);
                    return true;
                }
            }
            
            // Check if scrolling over the control buttons
            int cx = tagSlotX + 8;
            int cy = tagSlotY + 16 + 2; // controls below
            int spacing = 2;
            int totalW = MINI_BTN * 3 + spacing * 2;
            int startXControls = cx - totalW / 2;
            int minusX = startXControls;
            int wlX = startXControls + MINI_BTN + spacing;
            int plusX = wlX + MINI_BTN + spacing;
            
            // The allow/deny toggle has no scroll action, so only the minus and plus rectangles
            // are tested.
            boolean overMinus = mouseX >= minusX && mouseX <= minusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN;
            boolean overPlus = mouseX >= plusX && mouseX <= plusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN;
            
            if (overPlus) {
                // Scroll to change selection among ghost tag keys (+)
                ItemStack ghost = WidgetDataHelper.getAutoFeederTagGhost(p);
                List<ResourceLocation> keys = ghost.isEmpty() ? List.of() : getItemTagKeys(ghost);
                if (!keys.isEmpty()) {
                    int dir = scrollY > 0 ? -1 : 1; // scroll up -> previous
                    selectedTagGhostIdx = Math.floorMod(selectedTagGhostIdx + dir, keys.size());
                    OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.AUTO_FEEDER);
                    return true;
                }
            } else if (overMinus) {
                // Scroll to change selection among assigned tags for removal (-)
                List<ResourceLocation> tags = WidgetDataHelper.getAutoFeederTags(p);
                // With no assigned tags, or no ghost keys in the branches above, the scroll is
                // passed to super.
                if (!tags.isEmpty()) {
                    int dir = scrollY > 0 ? -1 : 1;
                    selectedTagRemoveIdx = Math.floorMod(selectedTagRemoveIdx + dir, tags.size());
                    OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.AUTO_FEEDER);
                    return true;
                }
            }
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        int x = this.getX();
        int y = this.getY();
        
        guiGraphics.pose().pushPose();
        // Raising z by 500 draws the toggle and pin above content drawn at lower depth. The
        // popPose at the end restores the matrix for later drawing.
        guiGraphics.pose().translate(0.0F, 0.0F, 500.0F);
        
        // Auto-feeder toggle button (ultra compact)
        int toggleX = x + currentWidth - 8 - 4 - 8; // 8px square button, 4px margin, 8px offset
        int toggleY = y + 2; // 2px margin
        boolean toggleHovered = mouseX >= toggleX && mouseX <= toggleX + 8 && mouseY >= toggleY && mouseY <= toggleY + 8;
        
        boolean autoFeederEnabled = OverlayConfig.AUTO_FEEDER_ENABLED.get();
        int buttonColor = autoFeederEnabled ? 0xFF4CAF50 : 0xFFF44336; // Green when ON, red when OFF
        
        if (toggleHovered) {
            buttonColor = autoFeederEnabled ? 0xFF66BB6A : 0xFFFF6B6B; // Lighter colors when hovered
        }
        
        guiGraphics.fill(toggleX, toggleY, toggleX + 8, toggleY + 8, buttonColor);
        
        // Minimal X symbol when OFF
        if (!autoFeederEnabled) {
            int c = 0xFFFFFFFF;
            // Four 2x2 squares fill the centre 4x4 of the red button when the feeder is off.
            guiGraphics.fill(toggleX + 3, toggleY + 3, toggleX + 5, toggleY + 5, c);
            guiGraphics.fill(toggleX + 5, toggleY + 3, toggleX + 7, toggleY + 5, c);
            guiGraphics.fill(toggleX + 3, toggleY + 5, toggleX + 5, toggleY + 7, c);
            guiGraphics.fill(toggleX + 5, toggleY + 5, toggleX + 7, toggleY + 7, c);
        }
        
        // Pin button (ultra compact)
        int pinX = x + currentWidth - 8 - 2; // 8px square button, 2px margin
        int pinY = y + 2; // 2px margin
        boolean pinHovered = mouseX >= pinX && mouseX <= pinX + 8 && mouseY >= pinY && mouseY <= pinY + 8;
        
        // The pin rectangle is not tested anywhere in this class, so its clicks go through
        // super.mouseClicked.
        guiGraphics.fill(pinX, pinY, pinX + 8, pinY + 8, Theme.buttonBg(pinHovered));
        
        // Minimal pin symbol
        if (isPinned) {
            int pinColor = Theme.textOnPanel();
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 6, pinColor);
            guiGraphics.fill(pinX + 2, pinY + 2, pinX + 6, pinY + 3, pinColor);
        } else {
            int pinColor = Theme.textOnPanel();
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 2, pinColor);
            guiGraphics.fill(pinX + 3, pinY + 5, pinX + 5, pinY + 6, pinColor);
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 3, pinY + 6, pinColor);
            guiGraphics.fill(pinX + 5, pinY + 2, pinX + 5, pinY + 6, pinColor);
        }
        
        guiGraphics.pose().popPose();
    }
    
    @Override
    protected void togglePin() {
        // super flips isPinned first, so the save afterwards stores the new value.
        super.togglePin();
        // Save the new pin state to config
        savePinStateToConfig();
    }
    
    private void savePinStateToConfig() {
        // The value is set in memory even if writing the spec fails, since the exception is
        // ignored.
        OverlayConfig.AUTO_FEEDER_PINNED.set(isPinned());
        try { 
            OverlayConfig.SPEC.save(); 
        } catch (Exception e) {
            // Ignore save failures
        }
    }
    
    @Override
    public void setX(int x) {
        // Every position change writes both coordinates and saves the spec, so a drag that moves
        // the widget saves once per move.
        super.setX(x);
        savePositionToConfig();
    }
    
    @Override
    public void setY(int y) {
        super.setY(y);
        // Same save as setX, so changing only y also rewrites the unchanged x.
        savePositionToConfig();
    }
    
    private void savePositionToConfig() {
        OverlayConfig.AUTO_FEEDER_X.set(getX());
        OverlayConfig.AUTO_FEEDER_Y.set(getY());
        try { 
            OverlayConfig.SPEC.save(); 
        } catch (Exception e) {
            // Ignore save failures
        }
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Inactive widgets return false here too, which lets the screen process the drag.
        if (!isActive()) return false;

        int x = getX(); int y = getY(); int w = this.width; int h = this.height;

        // Title bar drag (12px high)
        if (mouseY >= y && mouseY <= y + 12 && mouseX >= x && mouseX <= x + w) {
            // Drags starting on the 12 px title bar go to LockableWidget, which moves the panel
            // through setX and setY.
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }

        // Consume drags inside content area to prevent passing to slots
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            // Drags elsewhere inside the panel are consumed and return true, so screen slots
            // underneath never receive them.
            return true;
        }

        // Drags outside the bounds are passed on rather than dropped.
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!isActive()) return false;

        int x = getX(); int y = getY(); int w = this.width; int h = this.height;

        // Releases mirror mouseDragged: the title bar goes to super, the rest of the panel is
        // consumed, and outside events are passed on.
        if (mouseY >= y && mouseY <= y + 12 && mouseX >= x && mouseX <= x + w) {
            return super.mouseReleased(mouseX, mouseY, button);
        }

        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            return true;
        }

        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    // Tag selector drawing function
    private void drawTagSelectorSlot(GuiGraphics guiGraphics, int x, int y, int tagCount, boolean whitelist, boolean controlsBelow, int selectedIndex) {
        // Draw slot background
        guiGraphics.fill(x - 1, y - 1, x + 16 + 1, y + 16 + 1, TAG_BORDER_COLOR);
        // The 18x18 border fill is covered by the 16x16 background, leaving a one-pixel frame.
        guiGraphics.fill(x, y, x + 16, y + 16, TAG_BG_COLOR);
        
        // Draw control buttons
        int cx = x + 8;
        // controlsBelow true gives y+18, the row that the click and scroll handlers assume. False
        // would put the row 8 px above the slot.
        int cy = controlsBelow ? (y + 16 + 2) : (y - MINI_BTN - 2);
        int spacing = 2;
        int totalW = MINI_BTN * 3 + spacing * 2;
        // Centring 22 px on x+8 starts the row 3 px left of the slot, so minus, toggle and plus
        // start at x-3, x+5 and x+13.
        int startX = cx - totalW / 2;
        
        // Left minus button
        guiGraphics.fill(startX, cy, startX + MINI_BTN, cy + MINI_BTN, 0xFF4A2B4A);
        guiGraphics.fill(startX + 1, cy + MINI_BTN / 2, startX + MINI_BTN - 1, cy + MINI_BTN / 2 + 1, 0xFFFFFFFF);
        
        // Middle whitelist toggle
        int midX = startX + MINI_BTN + spacing;
        int wlBg = whitelist ? 0xFF2D7A46 : 0xFF7A2D2D; // green for allow, red for deny
        guiGraphics.fill(midX, cy, midX + MINI_BTN, cy + MINI_BTN, wlBg);
        int g = 0xFFFFFFFF;
        
        if (whitelist) {
            // 'A' glyph for allow
            guiGraphics.fill(midX + 1, cy + 1, midX + 2, cy + MINI_BTN - 1, g); // Vertical line
            guiGraphics.fill(midX + MINI_BTN - 2, cy + 1, midX + MINI_BTN - 1, cy + MINI_BTN - 1, g); // Vertical line
            guiGraphics.fill(midX + 2, cy + 2, midX + MINI_BTN - 2, cy + 3, g); // Horizontal line
        } else {
            // 'D' glyph for deny
            guiGraphics.fill(midX + 1, cy + 1, midX + MINI_BTN - 1, cy + 2, g);
            guiGraphics.fill(midX + 1, cy + MINI_BTN - 2, midX + MINI_BTN - 1, cy + MINI_BTN - 1, g);
            guiGraphics.fill(midX + 1, cy + 1, midX + 2, cy + MINI_BTN - 1, g);
            guiGraphics.fill(midX + MINI_BTN - 2, cy + 2, midX + MINI_BTN - 1, cy + MINI_BTN - 2, g);
        }
        
        // Right plus button
        int plusX = midX + MINI_BTN + spacing;
        guiGraphics.fill(plusX, cy, plusX + MINI_BTN, cy + MINI_BTN, 0xFF4A2B4A);
        guiGraphics.fill(plusX + 1, cy + MINI_BTN / 2, plusX + MINI_BTN - 1, cy + MINI_BTN / 2 + 1, 0xFFFFFFFF);
        // The plus glyph adds a vertical bar at column plusX+3 to the same horizontal line used
        // for minus.
        guiGraphics.fill(plusX + MINI_BTN / 2, cy + 1, plusX + MINI_BTN / 2 + 1, cy + MINI_BTN - 1, 0xFFFFFFFF);
        
        // Check for tooltips
        int mouseX = Minecraft.getInstance().mouseHandler.xpos() == 0 ? -1 : (int)(Minecraft.getInstance().mouseHandler.xpos() / Minecraft.getInstance().getWindow().getGuiScale());
        int mouseY = Minecraft.getInstance().mouseHandler.ypos() == 0 ? -1 : (int)(Minecraft.getInstance().mouseHandler.ypos() / Minecraft.getInstance().getWindow().getGuiScale());
        
        // Minus and plus share showTagTooltip, told apart by the isPlus flag; the middle button
        // shows the allow/deny mode instead.
        if (mouseX >= startX && mouseX <= startX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) {
            showTagTooltip(guiGraphics, mouseX, mouseY, false);
        } else if (mouseX >= midX && mouseX <= midX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) {
            showWhitelistTooltip(guiGraphics, mouseX, mouseY, whitelist);
        } else if (mouseX >= plusX && mouseX <= plusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) {
            showTagTooltip(guiGraphics, mouseX, mouseY, true);
        }
    }
    
    private void showTagTooltip(GuiGraphics g, int mx, int my, boolean isPlus) {
        Minecraft mc = Minecraft.getInstance();
        // Plus lists the ghost's tag keys with the ghost cursor and checks each against the
        // filter; minus lists the filter itself with the remove cursor.
        if (mc.player == null) return;
        List<ResourceLocation> list;
        List<ResourceLocation> active = List.of();
        int sel;
        String title;

        if (isPlus) {
            ItemStack ghost = WidgetDataHelper.getAutoFeederTagGhost(mc.player);
            List<ResourceLocation> keys = ghost.isEmpty() ? List.of() : getItemTagKeys(ghost);
            list = keys;
            title = Component.translatable("nomadsshell.furnace.tag_puller").getString() + ": Add tag";
            active = WidgetDataHelper.getAutoFeederTags(mc.player);
            sel = selectedTagGhostIdx;
        } else {
            list = WidgetDataHelper.getAutoFeederTags(mc.player);
            title = Component.translatable("nomadsshell.furnace.tag_puller").getString() + ": Remove tag";
            sel = selectedTagRemoveIdx;
        }
        // No tooltip is drawn when the chosen list is empty, which also covers an empty tag slot
        // for the plus button.
        if (list.isEmpty()) return;

        // At most 8 entries are listed, so a cursor at index 8 or beyond gets no '>' marker.
        int max = Math.min(8, list.size());
        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        lines.add(title);
        colors.add(0xFFFFFFFF);
        for (int i = 0; i < max; i++) {
            ResourceLocation rl = list.get(i);
            String name = rl.toString();
            // Only in the plus list, a key that is already in the filter is suffixed " (added)"
            // and drawn in the second colour.
            boolean already = isPlus && active.contains(rl);
            String label = (i == sel ? "> " : "  ") + name + (already ? " (added)" : "");
            lines.add(label);
            colors.add(already ? 0xFF55FF55 : 0xFFFFFFFF);
        }

        int pad = 4;
        int w = 0;
        for (String s : lines) w = Math.max(w, font.width(s));
        // The height is one line per entry plus the title, each lineHeight+1 tall, plus 4 px
        // padding above and below. With a 9 px line and 3 tags, that is 4*10+8=48.
        int h = lines.size() * (font.lineHeight + 1) + pad * 2;
        int tw = w + pad * 2;
        int tx = mx + 8;
        int ty = my + 8;
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        // The box flips to the left of or above the cursor when it would cross the scaled screen's
        // right or bottom edge; it is not clamped beyond that.
        if (tx + tw > screenW) tx = mx - tw - 8;
        if (ty + h > screenH) ty = my - h - 8;

        // Drawn as an offset shadow, then a translucent body, then four one-pixel white border
        // strips.
        g.fill(tx + 2, ty + 2, tx + tw + 2, ty + h + 2, 0x77000000);
        g.fill(tx, ty, tx + tw, ty + h, 0xCC1F1F1F);
        g.fill(tx - 1, ty - 1, tx + tw + 1, ty, 0xFFFFFFFF);
        g.fill(tx - 1, ty + h, tx + tw + 1, ty + h + 1, 0xFFFFFFFF);
        g.fill(tx - 1, ty, tx, ty + h, 0xFFFFFFFF);
        g.fill(tx + tw, ty, tx + tw + 1, ty + h, 0xFFFFFFFF);

        int y = ty + pad;
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i);
            // colors holds one entry per line, so the min only guards the lookup.
            int col = colors.get(Math.min(i, colors.size() - 1));
            g.drawString(font, s, tx + pad, y, col, false);
            y += font.lineHeight + 1;
        }
    }
    
    private void showWhitelistTooltip(GuiGraphics g, int mx, int my, boolean whitelist) {
        Minecraft mc = Minecraft.getInstance();
        // Uses the same placement rules and frame as showTagTooltip, with two fixed lines: the
        // title, and the current mode in its own colour.
        if (mc.player == null) return;
        String title = Component.translatable("nomadsshell.furnace.tag_puller").getString();
        String mode = whitelist ? Component.translatable("nomadsshell.ui.mode_whitelist").getString() : Component.translatable("nomadsshell.ui.mode_blacklist").getString();
        int pad = 4;
        int w = Math.max(font.width(title), font.width(mode));
        // The height is two lines of lineHeight+1 plus 8 px of padding.
        int h = (font.lineHeight + 1) * 2 + pad * 2;
        int tw = w + pad * 2;
        int tx = mx + 8;
        int ty = my + 8;
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        if (tx + tw > screenW) tx = mx - tw - 8;
        if (ty + h > screenH) ty = my - h - 8;

        g.fill(tx + 2, ty + 2, tx + tw + 2, ty + h + 2, 0x77000000);
        g.fill(tx, ty, tx + tw, ty + h, 0xCC1F1F1F);
        g.fill(tx - 1, ty - 1, tx + tw + 1, ty, 0xFFFFFFFF);
        g.fill(tx - 1, ty + h, tx + tw + 1, ty + h + 1, 0xFFFFFFFF);
        g.fill(tx - 1, ty, tx, ty + h, 0xFFFFFFFF);
        g.fill(tx + tw, ty, tx + tw + 1, ty + h, 0xFFFFFFFF);

        int y = ty + pad;
        g.drawString(font, title, tx + pad, y, 0xFFFFFFFF, false);
        y += font.lineHeight + 1;
        g.drawString(font, mode, tx + pad, y, whitelist ? 0xFF55FF55 : 0xFFFF5555, false);
    }
    
    private List<ResourceLocation> getItemTagKeys(ItemStack stack) {
        if (stack.isEmpty()) return List.of();
        // Maps each tag on the item to its ResourceLocation, in the order getTags streams them.
        // Both the plus action and the tooltip index this list, so the cursor relies on that order
        // staying the same between calls. An empty stack yields an empty list.
        return stack.getTags().map(t -> t.location()).toList();
    }
    
    private boolean isEdibleItem(ItemStack stack, Player player) {
        // Edible means getFoodProperties returns non-null for this player; empty stacks are
        // rejected before the call.
        if (stack.isEmpty()) return false;
        // Check if the item has FoodProperties
        return stack.getFoodProperties(player) != null;
    }
    
    private void renderFeedingBehaviorButtons(GuiGraphics g, int x, int contentY, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Uses the same x+4 origin and 42 px step as handleFeedingBehaviorButtonClick, so a layout
        // change must be copied to both methods.
        if (p == null) return;
        
        int buttonY = contentY + 4;
        boolean feedOnDamage = WidgetDataHelper.isAutoFeederFeedOnDamage(p);
        boolean waitForFullHunger = WidgetDataHelper.isAutoFeederWaitForFullHunger(p);
        boolean waitForFullDamage = WidgetDataHelper.isAutoFeederWaitForFullDamage(p);
        
        // First button: Feed on damage / Hunger only
        int btn1X = x + 4;
        int btn1Y = buttonY;
        boolean btn1Hovered = mouseX >= btn1X && mouseX <= btn1X + FEEDING_BTN_WIDTH && 
                            mouseY >= btn1Y && mouseY <= btn1Y + FEEDING_BTN_HEIGHT;
        
        int btn1Color = feedOnDamage ? 0xFF4CAF50 : 0xFF2196F3; // Green when damage enabled, blue when hunger only
        if (btn1Hovered) {
            btn1Color = feedOnDamage ? 0xFF66BB6A : 0xFF42A5F5; // Lighter versions when hovered
        }
        g.fill(btn1X, btn1Y, btn1X + FEEDING_BTN_WIDTH, btn1Y + FEEDING_BTN_HEIGHT, btn1Color);
        g.fill(btn1X - 1, btn1Y - 1, btn1X + FEEDING_BTN_WIDTH + 1, btn1Y, Theme.slotBorder());
        g.fill(btn1X - 1, btn1Y + FEEDING_BTN_HEIGHT, btn1X + FEEDING_BTN_WIDTH + 1, btn1Y + FEEDING_BTN_HEIGHT + 1, Theme.slotBorder());
        g.fill(btn1X - 1, btn1Y - 1, btn1X, btn1Y + FEEDING_BTN_HEIGHT + 1, Theme.slotBorder());
        g.fill(btn1X + FEEDING_BTN_WIDTH, btn1Y - 1, btn1X + FEEDING_BTN_WIDTH + 1, btn1Y + FEEDING_BTN_HEIGHT + 1, Theme.slotBorder());
        
        // The labels are short translated keys sized for the 40 px width; the text is centred and
        // drawn 2 px below the button top.
        String btn1Text = feedOnDamage ? Component.translatable("nomadsshell.ui.dmg").getString() : Component.translatable("nomadsshell.ui.hung").getString();

        int textColor = Theme.textOnPanel();
        g.drawCenteredString(font, btn1Text, btn1X + FEEDING_BTN_WIDTH / 2, btn1Y + 2, textColor);
        
        // Second button: Immediate / Wait for full hunger
        int btn2X = btn1X + FEEDING_BTN_WIDTH + FEEDING_BTN_SPACING;
        int btn2Y = buttonY;
        boolean btn2Hovered = mouseX >= btn2X && mouseX <= btn2X + FEEDING_BTN_WIDTH && 
                            mouseY >= btn2Y && mouseY <= btn2Y + FEEDING_BTN_HEIGHT;
        
        int btn2Color = waitForFullHunger ? 0xFFFF9800 : 0xFF4CAF50; // Orange when waiting, green when immediate
        if (btn2Hovered) {
            btn2Color = waitForFullHunger ? 0xFFFFB74D : 0xFF66BB6A; // Lighter versions when hovered
        }
        g.fill(btn2X, btn2Y, btn2X + FEEDING_BTN_WIDTH, btn2Y + FEEDING_BTN_HEIGHT, btn2Color);
        g.fill(btn2X - 1, btn2Y - 1, btn2X + FEEDING_BTN_WIDTH + 1, btn2Y, Theme.slotBorder());
        g.fill(btn2X - 1, btn2Y + FEEDING_BTN_HEIGHT, btn2X + FEEDING_BTN_WIDTH + 1, btn2Y + FEEDING_BTN_HEIGHT + 1, Theme.slotBorder());
        g.fill(btn2X - 1, btn2Y - 1, btn2X, btn2Y + FEEDING_BTN_HEIGHT + 1, Theme.slotBorder());
        g.fill(btn2X + FEEDING_BTN_WIDTH, btn2Y - 1, btn2X + FEEDING_BTN_WIDTH + 1, btn2Y + FEEDING_BTN_HEIGHT + 1, Theme.slotBorder());
        
        String btn2Text = waitForFullHunger ? Component.translatable("nomadsshell.ui.wait").getString() : Component.translatable("nomadsshell.ui.now").getString();
        g.drawCenteredString(font, btn2Text, btn2X + FEEDING_BTN_WIDTH / 2, btn2Y + 2, textColor);
        
        // Third button (only visible when feedOnDamage is true): Any damage / Wait for full damage
        if (feedOnDamage) {
            int btn3X = btn2X + FEEDING_BTN_WIDTH + FEEDING_BTN_SPACING;
            int btn3Y = buttonY;
            boolean btn3Hovered = mouseX >= btn3X && mouseX <= btn3X + FEEDING_BTN_WIDTH && 
                                mouseY >= btn3Y && mouseY <= btn3Y + FEEDING_BTN_HEIGHT;
            
            int btn3Color = waitForFullDamage ? 0xFFF44336 : 0xFF4CAF50; // Red when waiting, green when any damage
            if (btn3Hovered) {
                btn3Color = waitForFullDamage ? 0xFFFF6B6B : 0xFF66BB6A; // Lighter versions when hovered
            }
            g.fill(btn3X, btn3Y, btn3X + FEEDING_BTN_WIDTH, btn3Y + FEEDING_BTN_HEIGHT, btn3Color);
            g.fill(btn3X - 1, btn3Y - 1, btn3X + FEEDING_BTN_WIDTH + 1, btn3Y, Theme.slotBorder());
            g.fill(btn3X - 1, btn3Y + FEEDING_BTN_HEIGHT, btn3X + FEEDING_BTN_WIDTH + 1, btn3Y + FEEDING_BTN_HEIGHT + 1, Theme.slotBorder());
            g.fill(btn3X - 1, btn3Y - 1, btn3X, btn3Y + FEEDING_BTN_HEIGHT + 1, Theme.slotBorder());
            g.fill(btn3X + FEEDING_BTN_WIDTH, btn3Y - 1, btn3X + FEEDING_BTN_WIDTH + 1, btn3Y + FEEDING_BTN_HEIGHT + 1, Theme.slotBorder());
            
            String btn3Text = waitForFullDamage ? Component.translatable("nomadsshell.ui.full").getString() : Component.translatable("nomadsshell.ui.any").getString();
            g.drawCenteredString(font, btn3Text, btn3X + FEEDING_BTN_WIDTH / 2, btn3Y + 2, textColor);
        }
    }
    
    private void renderFeedingBehaviorTooltips(GuiGraphics g, int x, int contentY, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Repeats the hover tests of renderFeedingBehaviorButtons and shows a longer description
        // of the hovered button's current state. The buttons are 2 px apart, so at most one is
        // hovered.
        if (p == null) return;
        
        int buttonY = contentY + 4;
        boolean feedOnDamage = WidgetDataHelper.isAutoFeederFeedOnDamage(p);
        boolean waitForFullHunger = WidgetDataHelper.isAutoFeederWaitForFullHunger(p);
        boolean waitForFullDamage = WidgetDataHelper.isAutoFeederWaitForFullDamage(p);
        
        // First button tooltip: Feed on damage / Hunger only
        int btn1X = x + 4;
        int btn1Y = buttonY;
        boolean btn1Hovered = mouseX >= btn1X && mouseX <= btn1X + FEEDING_BTN_WIDTH && 
                            mouseY >= btn1Y && mouseY <= btn1Y + FEEDING_BTN_HEIGHT;
        if (btn1Hovered) {
            String tooltip = feedOnDamage
                    ? Component.translatable("nomadsshell.autofeeder.feed_on_damage").getString()
                    : Component.translatable("nomadsshell.autofeeder.hunger_only").getString();
            renderTooltip(g, tooltip, mouseX, mouseY);
        }
        
        // Second button tooltip: Immediate / Wait for full hunger
        int btn2X = btn1X + FEEDING_BTN_WIDTH + FEEDING_BTN_SPACING;
        int btn2Y = buttonY;
        boolean btn2Hovered = mouseX >= btn2X && mouseX <= btn2X + FEEDING_BTN_WIDTH && 
                            mouseY >= btn2Y && mouseY <= btn2Y + FEEDING_BTN_HEIGHT;
        if (btn2Hovered) {
            String tooltip = waitForFullHunger ? Component.translatable("nomadsshell.autofeeder.wait_full_hunger").getString() : Component.translatable("nomadsshell.autofeeder.immediate").getString();
            renderTooltip(g, tooltip, mouseX, mouseY);
        }
        
        // Third button tooltip (only visible when feedOnDamage is true): Any damage / Wait for full damage
        if (feedOnDamage) {
            int btn3X = btn2X + FEEDING_BTN_WIDTH + FEEDING_BTN_SPACING;
            int btn3Y = buttonY;
            boolean btn3Hovered = mouseX >= btn3X && mouseX <= btn3X + FEEDING_BTN_WIDTH && 
                                mouseY >= btn3Y && mouseY <= btn3Y + FEEDING_BTN_HEIGHT;
            if (btn3Hovered) {
                String tooltip = waitForFullDamage ? Component.translatable("nomadsshell.autofeeder.wait_full_damage").getString() : Component.translatable("nomadsshell.autofeeder.any_damage").getString();
                renderTooltip(g, tooltip, mouseX, mouseY);
            }
        }
    }
    
    private void renderTooltip(GuiGraphics g, String text, int mouseX, int mouseY) {
        g.pose().pushPose();
        // Pushed to z 1000 so the box draws above the z 500 control buttons; popPose undoes the
        // translation.
        g.pose().translate(0.0F, 0.0F, 1000.0F); // Render tooltips on top of everything
        
        int textWidth = this.font.width(text);
        int tooltipX = mouseX + 8;
        // The box starts 8 px to the right of the cursor and 8 px above it.
        int tooltipY = mouseY - 8;
        
        // Adjust position if tooltip would go off screen
        if (tooltipX + textWidth + 4 > g.guiWidth()) {
            tooltipX = mouseX - textWidth - 8;
        }
        if (tooltipY < 0) {
            tooltipY = mouseY + 16;
        }
        
        // The box is a fixed 12 px tall, with 2 px around one line of text, so longer text is
        // never wrapped.
        g.fill(tooltipX - 2, tooltipY - 2, tooltipX + textWidth + 2, tooltipY + 10, 0xE0000000);
        g.fill(tooltipX - 1, tooltipY - 1, tooltipX + textWidth + 1, tooltipY + 9, 0xFF404040);
        g.drawString(this.font, text, tooltipX, tooltipY, 0xFFFFFF);
        
        g.pose().popPose();
    }
}
