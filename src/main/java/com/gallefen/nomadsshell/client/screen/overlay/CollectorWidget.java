/*
 * Shows a client-side overlay panel for the collector filter stored on the worn shell, drawn at a
 * size and layout chosen by the shell's unlock tier. Five filter stacks, a tag ghost item, a tag
 * list and a whitelist flag are mirrored from WidgetDataHelper into local fields on each tick, and
 * rendering and tooltips read only those copies. Clicks on slots and tag controls change the copy
 * at once, send a NeoForge packet to the server and raise waitingForServerSync, which stops the
 * tick refresh until every server value equals the local copy. Tier 1 shows three slots; tier 2
 * and above adds two more slots plus a tag selector with minus, mode and plus buttons. Position,
 * pin state, image mode and the collector on/off flag are written to OverlayConfig and saved
 * straight away.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.UpdateCollectorTagFilterPacket;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Hit tests throughout compare with inclusive bounds on both edges, so a region of width w answers
 * for w+1 pixels; the layout maths is repeated in render, click and scroll code and must be
 * changed in every copy together.
 */
public class CollectorWidget extends LockableWidget {
    
    /**
     * Kept from the constructor argument; the same object is also handed to the base class.
     */
    private final IShellMenu menu;
    
    // Logo mode (idle timeout)
    private boolean logoMode = false;
    
    // Colors for tag selector
    private static final int TAG_BORDER_COLOR = 0xFF9B59B6;
    private static final int TAG_BG_COLOR = 0xFF3B2B3B;
    
    // Tag selector mini button size
    private static final int MINI_BTN = 6;
    
    // Tag selector state for scrolling
    private int selectedTagRemoveIdx = 0;  // Selected entry of the tag list for removal
    /**
     * Index into the ghost item's tag keys chosen for adding; the add path wraps it with floorMod,
     * so a value left over from an earlier ghost still lands in range.
     */
    private int selectedTagGhostIdx = 0;  // Selected tag of the ghost item for adding
    
    // Cached data from shell
    private final ItemStack[] cachedItems = new ItemStack[5];  // Filter slots
    private ItemStack cachedTagGhost = ItemStack.EMPTY;  // Ghost item for tag_puller
    /**
     * Replaced by a fresh list whenever it changes rather than edited in place, so a list handed
     * to a packet is never altered afterwards.
     */
    private java.util.List<net.minecraft.resources.ResourceLocation> cachedTagList = new java.util.ArrayList<>();  // Selector list
    private boolean cachedTagWhitelist = true;
    
    /**
     * Raised after each local edit. While it is up, a tick that finds any server value different
     * from the copy returns without touching the copy, so the edit is not undone during the packet
     * round trip.
     */
    private boolean waitingForServerSync = false;
    
    // Load position from config or use defaults (0 means auto-position)
    private static int loadPositionX(int defaultX) {
        int configX = OverlayConfig.COLLECTOR_X.get();
        return configX != 0 ? configX : defaultX;
    }
    
    private static int loadPositionY(int defaultY) {
        int configY = OverlayConfig.COLLECTOR_Y.get();
        return configY != 0 ? configY : defaultY;
    }
    
    /**
     * The x and y given are only fallbacks; any non-zero saved position wins before the base class
     * sees them.
     */
    public CollectorWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.collector"), 
                font, WidgetUnlockSystem.WidgetType.COLLECTOR, menu);
        this.menu = menu;
        // Init arrays
        for (int i = 0; i < cachedItems.length; i++) cachedItems[i] = ItemStack.EMPTY;
        // With no player loaded this returns early and every cached value stays empty until a
        // later tick.
        syncFromShellData();
        
        // Load pin state from config
        this.isPinned = OverlayConfig.COLLECTOR_PINNED.get();
        
        // Initial tier-based size
        updateWidgetDimensions();
    }
    
    @Override
    protected void updateWidgetDimensions() {
        int requiredHeight = calculateRequiredHeight();
        width = 140;
        height = requiredHeight;
    }
    
    /**
     * Worked values: no player, no shell or tier 0 gives 20, raised by the floor to 36; tier 1 or
     * above gives 20+22 = 42, which fits the tier 2 control row ending 40 px below the top.
     */
    private int calculateRequiredHeight() {
        int height = 20; // base (12 title + 8 inner padding)
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player != null) {
            ItemStack shell = ShellItem.findWornshell(player);
            if (!shell.isEmpty()) {
                WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.COLLECTOR;
                WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
                int tierLevel = currentTier.getLevel();

                if (tierLevel >= 2) {
                    height += 22; // 1 row of 16px slots + control row
                } else if (tierLevel >= 1) {
                    height += 22; // 1 row of slots
                }
            }
        }
        return Math.max(height, 36);
    }
    
    /**
     * Driven by an outside caller; a locked widget keeps stale cached data until it is unlocked.
     */
    public void tick() {
        if (!isUnlocked()) return;
        syncFromShellData();
    }
    
    /**
     * Two phases: while an edit is pending, compare every server value with the copy and leave if
     * any differ; then copy over whatever differs.
     */
    private void syncFromShellData() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        if (waitingForServerSync) {
            // Any single mismatch in the slots, ghost, tag list or mode keeps the wait going.
            boolean allMatch = true;
            for (int i = 0; i < cachedItems.length; i++) {
                ItemStack serverItem = WidgetDataHelper.getCollectorItem(mc.player, i);
                if (!ItemStack.matches(cachedItems[i], serverItem)) {
                    allMatch = false;
                    break;
                }
            }
            // Check tag recorder ghost
            ItemStack serverTagGhost = WidgetDataHelper.getCollectorTagGhost(mc.player);
            if (!ItemStack.matches(cachedTagGhost, serverTagGhost)) {
                allMatch = false;
            }
            // Check tag list and whitelist mode
            java.util.List<net.minecraft.resources.ResourceLocation> serverTagList = WidgetDataHelper.getCollectorTags(mc.player);
            boolean serverWhitelist = WidgetDataHelper.isCollectorTagWhitelist(mc.player);
            if (!cachedTagList.equals(serverTagList) || cachedTagWhitelist != serverWhitelist) {
                allMatch = false;
            }
            // Once everything matches, the wait ends and the copy phase below finds nothing to
            // change on this tick.
            if (!allMatch) return;
            waitingForServerSync = false;
        }
        
        for (int i = 0; i < cachedItems.length; i++) {
            ItemStack serverItem = WidgetDataHelper.getCollectorItem(mc.player, i);
            if (!ItemStack.matches(cachedItems[i], serverItem)) {
                // A copy is stored so later changes to the server-side stack do not reach the
                // cached one.
                cachedItems[i] = serverItem.copy();
            }
        }
        ItemStack serverTagGhost = WidgetDataHelper.getCollectorTagGhost(mc.player);
        if (!ItemStack.matches(cachedTagGhost, serverTagGhost)) {
            cachedTagGhost = serverTagGhost.copy();
        }
        java.util.List<net.minecraft.resources.ResourceLocation> serverTagList = WidgetDataHelper.getCollectorTags(mc.player);
        boolean serverWhitelist = WidgetDataHelper.isCollectorTagWhitelist(mc.player);
        if (!cachedTagList.equals(serverTagList)) {
            cachedTagList = new java.util.ArrayList<>(serverTagList);
        }
        if (cachedTagWhitelist != serverWhitelist) {
            cachedTagWhitelist = serverWhitelist;
        }
    }
    
    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        
    }
    
    @Override
    protected void renderMainContent(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Called each frame so a tier change on the worn shell resizes the panel without reopening
        // it.
        updateWidgetDimensions();
        
        
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        // Logo mode (idle timeout)
        boolean imageEnabled = OverlayConfig.COLLECTOR_USE_IMAGE_MODE.get();
        // Logo mode needs both image mode switched on in config and the idle timer for this widget
        // expired.
        logoMode = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.COLLECTOR);
        
        boolean hoveredWidget = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        // Hovering anywhere over the widget brings back the full panel; otherwise only a centred
        // icon is drawn below the title band and nothing else.
        if (logoMode && !hoveredWidget) {
            renderLogoIcon(g, x, y + 12, w, h - 12);
            return;
        }
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.COLLECTOR;
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
        int tierLevel = currentTier.getLevel();
        
        // Title bar (12px)
        g.fill(x, y, x + w, y + 12, Theme.titleBarBg());
        // The border rectangle is 1 px larger on the top, left and right, then the title fill is
        // painted again over it, so only a 1 px frame around the title bar stays visible.
        g.fill(x-1, y-1, x+w+1, y+12, Theme.panelBorder());
        g.fill(x, y, x + w, y + 12, Theme.titleBarBg());
        
        boolean titleBarHovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 12;
        if (titleBarHovered || isDragging) {
            // A translucent dark or light wash over the title bar, chosen to contrast with the
            // theme, while it is hovered or dragged.
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            g.fill(x, y, x + w, y + 12, hoverOverlay);
        }
        
        // Content area
        int contentY = y + 12;
        int contentHeight = h - 12;
        g.fill(x, contentY, x + w, contentY + contentHeight, Theme.panelBg());
        
        // Tier-based slot rendering
        if (tierLevel >= 2) {
            // Row 1: 5 filter slots + tag selector
            int startX = x + 4;
            int startY = contentY + 4;
            // 5 filter slots
            for (int i = 0; i < 5; i++) {
                int slotX = startX + i * 20;
                int slotY = startY;
                // A 16 px fill plus four 1 px strips forms a frame running from slotX-1 to
                // slotX+17.
                g.fill(slotX, slotY, slotX + 16, slotY + 16, Theme.slotFill());
                g.fill(slotX-1, slotY-1, slotX+17, slotY, Theme.slotBorder());
                g.fill(slotX-1, slotY+16, slotX+17, slotY+17, Theme.slotBorder());
                g.fill(slotX-1, slotY-1, slotX, slotY+17, Theme.slotBorder());
                g.fill(slotX+16, slotY-1, slotX+17, slotY+17, Theme.slotBorder());
                ItemStack stack = cachedItems[i];
                if (!stack.isEmpty()) {
                    // A one-count copy is drawn so the cached stack itself is never changed by
                    // rendering.
                    ItemStack ghost = stack.copy();
                    ghost.setCount(1);
                    g.renderItem(ghost, slotX, slotY);
                }
            }
            // Tag recorder slot with tag selector
            int tagSlotX = startX + 100 + 4; 
            int tagSlotY = startY;
            // The purple slot and its control row are painted first so the ghost item drawn next
            // sits on top of them.
            drawTagSelectorSlot(g, tagSlotX, tagSlotY, cachedTagList.size(), cachedTagWhitelist, true, selectedTagRemoveIdx);
            
            if (!cachedTagGhost.isEmpty()) {
                ItemStack ghost = cachedTagGhost.copy();
                ghost.setCount(1);
                g.renderItem(ghost, tagSlotX, tagSlotY);
            }
            
        } else if (tierLevel >= 1) {
            // Row 1: 3 basic slots only
            int startX = x + 4;
            int startY = contentY + 4;
            // Tier 1 uses the same 20 px pitch and the same first three cached stacks as tier 2.
            for (int i = 0; i < 3; i++) {
                g.fill(startX + i * 20, startY, startX + i * 20 + 16, startY + 16, Theme.slotFill());
                g.fill(startX + i * 20 - 1, startY - 1, startX + i * 20 + 17, startY, Theme.slotBorder());
                g.fill(startX + i * 20 - 1, startY + 16, startX + i * 20 + 17, startY + 17, Theme.slotBorder());
                g.fill(startX + i * 20 - 1, startY - 1, startX + i * 20, startY + 17, Theme.slotBorder());
                g.fill(startX + i * 20 + 16, startY - 1, startX + i * 20 + 17, startY + 17, Theme.slotBorder());
                ItemStack stack = cachedItems[i];
                if (!stack.isEmpty()) {
                    ItemStack ghost = stack.copy();
                    ghost.setCount(1);
                    g.renderItem(ghost, startX + i * 20, startY);
                }
            }
        }
    }
    
    @Override
    protected String getContextMenuLabel() {
        boolean enabled = OverlayConfig.COLLECTOR_USE_IMAGE_MODE.get();
        // The label offers the opposite of the current image mode setting.
        return enabled ? net.minecraft.network.chat.Component.translatable("nomadsshell.ui.disable_image_mode").getString() : net.minecraft.network.chat.Component.translatable("nomadsshell.ui.enable_image_mode").getString();
    }
    
    @Override
    protected void handleContextMenuAction() {
        boolean enabled = OverlayConfig.COLLECTOR_USE_IMAGE_MODE.get();
        // Flips the image mode flag; if saving throws, the error is dropped and the new value
        // lives only in memory.
        OverlayConfig.COLLECTOR_USE_IMAGE_MODE.set(!enabled);
        try { OverlayConfig.SPEC.save(); } catch (Exception e) {}
    }
    
    private void renderLogoIcon(GuiGraphics guiGraphics, int x, int contentY, int currentWidth, int currentHeight) {
        // Centered 16x16 icon
        int iconSize = 16;
        // Centres a 16 px icon: with a width of 140 the icon starts at x + (140-16)/2 = x+62.
        int iconX = x + (currentWidth - iconSize) / 2;
        int iconY = contentY + (currentHeight - iconSize) / 2;
        guiGraphics.blit(Theme.icon("collect"), iconX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isActive()) return false;
        
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        // Clicks outside return false so other widgets can take them.
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (!inside) return false;
        
        // Any click inside resets the idle timer and leaves logo mode at once.
        OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.COLLECTOR);
        logoMode = false;
        
        // Collector toggle button
        int collectorX = x + w - 16 - 4;
        int collectorY = y + 2;
        if (mouseX >= collectorX && mouseX <= collectorX + 8 && mouseY >= collectorY && mouseY <= collectorY + 8) {
            boolean currentState = OverlayConfig.COLLECTOR_ENABLED.get();
            OverlayConfig.COLLECTOR_ENABLED.set(!currentState);
            try { OverlayConfig.SPEC.save(); } catch (Exception e) {}
            return true;
        }
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return false;
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        
        WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.COLLECTOR;
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
        int tierLevel = currentTier.getLevel();
        
        // Handle slots clicks
        if (tierLevel >= 1 && (button == 0 || button == 1)) {
            int startX = x + 4;
            int startY = y + 12 + 4;
            int slotCount = tierLevel >= 2 ? 5 : 3;
            // Row 1 slots: left click place 1, right click clear
            for (int i = 0; i < slotCount; i++) {
                if (mouseX >= startX + i * 20 && mouseX <= startX + i * 20 + 16 &&
                    mouseY >= startY && mouseY <= startY + 16) {
                    ItemStack carried = mc.player.containerMenu.getCarried();
                    // Right click clears the slot; left click sends a one-count copy of the cursor
                    // stack, or clears the slot when the cursor is empty. The cursor stack itself
                    // is left untouched.
                    ItemStack toSend = button == 1 ? ItemStack.EMPTY : (carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1));
                    // The copy is updated before the packet goes out and the wait is raised, so
                    // the next tick does not restore the old server value.
                    cachedItems[i] = toSend.copy();
                    waitingForServerSync = true;
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.UpdateCollectorSlotPacket(i, toSend));
                    return true;
                }
            }
            
            // Tag recorder slot with tag selector
            if (tierLevel >= 2) {
                int tagSlotX = startX + 100 + 4;
                int tagSlotY = startY;
                // A click on the 16 px tag slot itself sets, clears or toggles through
                // handleTagSelectorClick.
                if (mouseX >= tagSlotX && mouseX <= tagSlotX + 16 && mouseY >= tagSlotY && mouseY <= tagSlotY + 16) {
                    handleTagSelectorClick(tagSlotX, tagSlotY, mouseX, mouseY, button);
                    return true;
                }
                // Controls row
                int cx = tagSlotX + 8;
                int cy = tagSlotY + 16 + 2;
                int spacing = 2;
                int totalW = MINI_BTN*3 + spacing*2;
                int startXControls = cx - totalW/2;
                int minusX = startXControls;
                int wlX = startXControls + MINI_BTN + spacing;
                int plusX = wlX + MINI_BTN + spacing;
                
                // Check if click is on any button in the row
                if ((mouseX >= minusX && mouseX <= minusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) ||
                    (mouseX >= wlX && mouseX <= wlX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) ||
                    (mouseX >= plusX && mouseX <= plusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN)) {
                    handleTagSelectorClick(tagSlotX, tagSlotY, mouseX, mouseY, button);
                    return true;
                }
            }
        }
        
        // Clicks on nothing handled here, such as the title band or pin button, go to the base
        // class.
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public void setX(int x) {
        // Every position change writes both coordinates to config and saves the file.
        super.setX(x);
        savePositionToConfig();
    }
    
    @Override
    public void setY(int y) {
        super.setY(y);
        savePositionToConfig();
    }
    
    @Override
    protected void togglePin() {
        // The new pin state is saved right after the base class flips it.
        super.togglePin();
        savePinStateToConfig();
    }
    
    private void savePositionToConfig() {
        // Save errors are swallowed; the values set on the config entries still hold for this
        // session.
        try {
            com.gallefen.nomadsshell.config.OverlayConfig.COLLECTOR_X.set(getX());
            com.gallefen.nomadsshell.config.OverlayConfig.COLLECTOR_Y.set(getY());
            com.gallefen.nomadsshell.config.OverlayConfig.SPEC.save();
        } catch (Exception e) {}
    }
    
    private void savePinStateToConfig() {
        try {
            com.gallefen.nomadsshell.config.OverlayConfig.COLLECTOR_PINNED.set(this.isPinned);
            com.gallefen.nomadsshell.config.OverlayConfig.SPEC.save();
        } catch (Exception e) {}
    }
    
    @Override
    protected void stopDragging() {
        // A finished drag saves the final position.
        super.stopDragging();
        savePositionToConfig();
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!isActive()) return false;
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        // Releases over the title band go to the base class so a drag can end; releases elsewhere
        // on the body are swallowed.
        if (mouseY >= y && mouseY <= y + 12 && mouseX >= x && mouseX <= x + w) {
            return super.mouseReleased(mouseX, mouseY, button);
        }
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!isActive()) return false;
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        // A drag under way, or one over the title band, goes to the base. Other drags over the body
        // are swallowed.
        if (isDragging() || (mouseY >= y && mouseY <= y + 12 && mouseX >= x && mouseX <= x + w)) {
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }
        // Drags over the body that are not title drags are consumed so nothing underneath reacts.
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isActive()) return false;
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        // Outside the bounds the scroll is left for others; inside it is always consumed, even
        // when nothing changes.
        if (!inside) return false;
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return true;
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return true;
        WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.COLLECTOR;
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
        int tierLevel = currentTier.getLevel();
        
        if (tierLevel >= 2) {
            int startX = x + 4;
            int startY = y + 12 + 4;
            
            int tagSlotX = startX + 100 + 4;
            int tagSlotY = startY;
            // Over the tag slot, scrolling cycles the tag to add; it reads the ghost live from
            // WidgetDataHelper rather than from cachedTagGhost.
            if (mouseX >= tagSlotX && mouseX <= tagSlotX + 16 &&
                mouseY >= tagSlotY && mouseY <= tagSlotY + 16) {
                // Scroll over tag recorder slot cycles the ghost's tag to add
                ItemStack ghost = WidgetDataHelper.getCollectorTagGhost(player);
                java.util.List<net.minecraft.resources.ResourceLocation> keys = ghost.isEmpty() ? java.util.List.of() : getItemTagKeys(ghost);
                if (!keys.isEmpty()) {
                    // Scrolling up steps back, down steps forward, with wrap-around: from index 0
                    // with 3 keys, up gives floorMod(-1, 3) = 2.
                    int dir = scrollY > 0 ? -1 : 1;
                    selectedTagGhostIdx = Math.floorMod(selectedTagGhostIdx + dir, keys.size());
                    OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.COLLECTOR);
                    return true;
                }
            }
            
            int cx = tagSlotX + 8;
            int cy = tagSlotY + 16 + 2;
            int spacing = 2;
            int totalW = MINI_BTN*3 + spacing*2;
            int startXControls = cx - totalW/2;
            int minusX = startXControls;
            int wlX = startXControls + MINI_BTN + spacing;
            int plusX = wlX + MINI_BTN + spacing;
            
            // Only the minus and plus buttons react to scrolling; the mode button in between does
            // not.
            boolean overMinus = mouseX >= minusX && mouseX <= minusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN;
            boolean overPlus = mouseX >= plusX && mouseX <= plusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN;
            
            if (overPlus) {
                // Scroll over plus cycles the ghost's tag to add
                ItemStack ghost = WidgetDataHelper.getCollectorTagGhost(player);
                java.util.List<net.minecraft.resources.ResourceLocation> keys = ghost.isEmpty() ? java.util.List.of() : getItemTagKeys(ghost);
                if (!keys.isEmpty()) {
                    int dir = scrollY > 0 ? -1 : 1;
                    selectedTagGhostIdx = Math.floorMod(selectedTagGhostIdx + dir, keys.size());
                    OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.COLLECTOR);
                    return true;
                }
            } else if (overMinus) {
                // Scroll over minus cycles the tag to remove
                if (!cachedTagList.isEmpty()) {
                    int dir = scrollY > 0 ? -1 : 1;
                    // Same wrap-around as for adding, over the cached tag list; an empty list
                    // leaves the index unchanged.
                    selectedTagRemoveIdx = Math.floorMod(selectedTagRemoveIdx + dir, cachedTagList.size());
                    OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.COLLECTOR);
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        int x = getX();
        int y = getY();
        
        // Bring to front for z-ordering
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0, 0, 500);
        
        // Collector toggle button
        int collectorX = x + currentWidth - 16 - 4;
        int collectorY = y + 2;
        boolean collectorHovered = mouseX >= collectorX && mouseX <= collectorX + 8 && mouseY >= collectorY && mouseY <= collectorY + 8;
        boolean collectorEnabled = com.gallefen.nomadsshell.config.OverlayConfig.COLLECTOR_ENABLED.get();
        // Green when collection is on and red when off, each turning a lighter shade on hover.
        int buttonColor = collectorEnabled ? 0xFF4CAF50 : 0xFFF44336;
        if (collectorHovered) {
            buttonColor = collectorEnabled ? 0xFF66BB6A : 0xFFFF6B6B;
        }
        guiGraphics.fill(collectorX, collectorY, collectorX + 8, collectorY + 8, buttonColor);
        
        // Pin button
        int pinX = x + currentWidth - 8 - 2;
        int pinY = y + 2;
        boolean pinHovered = mouseX >= pinX && mouseX <= pinX + 8 && mouseY >= pinY && mouseY <= pinY + 8;
        guiGraphics.fill(pinX, pinY, pinX + 8, pinY + 8, Theme.buttonBg(pinHovered));
        
        // Pinned draws a small T glyph in the pin button; unpinned draws a hollow outline.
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
    
    /**
     * Tag selection is by position, so it relies on getTags giving the same order on each call for
     * the same item.
     */
    private java.util.List<net.minecraft.resources.ResourceLocation> getItemTagKeys(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return java.util.List.of();
        return stack.getTags().map(tag -> tag.location()).toList();
    }
    
    // Draw a tag selector slot with small control buttons and mode indicator
    private void drawTagSelectorSlot(GuiGraphics guiGraphics, int x, int y, int tagCount, boolean whitelist, boolean controlsBelow, int selectedIndex) {
        // draw frame and bg
        guiGraphics.fill(x-1, y-1, x+16+1, y+16+1, TAG_BORDER_COLOR);
        guiGraphics.fill(x, y, x+16, y+16, TAG_BG_COLOR);
        
        // place controls row below slot, center aligned
        int cx = x + 8;
        int cy = controlsBelow ? y + 16 + 2 : y - MINI_BTN - 2;
        int spacing = 2;
        int totalW = MINI_BTN*3 + spacing*2;
        int startX = cx - totalW/2;
        // Left button (-)
        guiGraphics.fill(startX, cy, startX+MINI_BTN, cy+MINI_BTN, 0xFF4A2B4A);
        // minus sign
        guiGraphics.fill(startX+1, cy+MINI_BTN/2, startX+MINI_BTN-1, cy+MINI_BTN/2+1, 0xFFFFFFFF);
        
        // Mode toggle button (center)
        int midX = startX + MINI_BTN + spacing;
        // Dark green background for whitelist mode, dark red for blacklist.
        int wlBg = whitelist ? 0xFF2D7A46 : 0xFF7A2D2D;
        guiGraphics.fill(midX, cy, midX+MINI_BTN, cy+MINI_BTN, wlBg);
        
        // Mode symbol for whitelist / blacklist
        int g = 0xFFFFFFFF;
        if (whitelist) {
            guiGraphics.fill(midX+1, cy+1, midX+2, cy+MINI_BTN-1, g);  // vertical left
            guiGraphics.fill(midX+MINI_BTN-2, cy+1, midX+MINI_BTN-1, cy+MINI_BTN-1, g);  // vertical right
            guiGraphics.fill(midX+2, cy+2, midX+MINI_BTN-2, cy+3, g);  // middle bar
        } else {
            guiGraphics.fill(midX+1, cy+1, midX+MINI_BTN-1, cy+2, g);  // top bar
            guiGraphics.fill(midX+1, cy+MINI_BTN-2, midX+MINI_BTN-1, cy+MINI_BTN-1, g);  // bottom bar
            // side bars
            guiGraphics.fill(midX+1, cy+1, midX+2, cy+MINI_BTN-1, g);
            guiGraphics.fill(midX+MINI_BTN-2, cy+2, midX+MINI_BTN-1, cy+MINI_BTN-2, g);
        }
        
        // Right button (+)
        int plusX = midX + MINI_BTN + spacing;
        guiGraphics.fill(plusX, cy, plusX+MINI_BTN, cy+MINI_BTN, 0xFF4A2B4A);
        guiGraphics.fill(plusX+1, cy+MINI_BTN/2, plusX+MINI_BTN-1, cy+MINI_BTN/2+1, 0xFFFFFFFF);
        guiGraphics.fill(plusX+MINI_BTN/2, cy+1, plusX+MINI_BTN/2+1, cy+MINI_BTN-1, 0xFFFFFFFF);
        
        // Tooltips
        int mouseX = (int)(Minecraft.getInstance().mouseHandler.xpos() == 0 ? -1 : (Minecraft.getInstance().mouseHandler.xpos() / Minecraft.getInstance().getWindow().getGuiScale()));
        int mouseY = (int)(Minecraft.getInstance().mouseHandler.ypos() == 0 ? -1 : (Minecraft.getInstance().mouseHandler.ypos() / Minecraft.getInstance().getWindow().getGuiScale()));
        int minusX = startX;
        // At most one tooltip is shown: remove list, mode, or add list.
        if (mouseX >= minusX && mouseX <= minusX+MINI_BTN && mouseY >= cy && mouseY <= cy+MINI_BTN) {
            // Show tag remove tooltip
            showTagTooltip(guiGraphics, mouseX, mouseY, false);
        } else if (mouseX >= midX && mouseX <= midX+MINI_BTN && mouseY >= cy && mouseY <= cy+MINI_BTN) {
            // Show whitelist/blacklist tooltip
            showWhitelistTooltip(guiGraphics, mouseX, mouseY, whitelist);
        } else if (mouseX >= plusX && mouseX <= plusX+MINI_BTN && mouseY >= cy && mouseY <= cy+MINI_BTN) {
            // Show tag add tooltip
            showTagTooltip(guiGraphics, mouseX, mouseY, true);
        }
    }
    
    /**
     * The plus view lists the ghost's tag keys and marks ones already in the list as added in
     * green; the minus view lists cachedTagList. The selected index gets a "> " marker and nothing
     * is drawn when the list is empty.
     */
    private void showTagTooltip(GuiGraphics g, int mx, int my, boolean isPlus) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        java.util.List<net.minecraft.resources.ResourceLocation> list;
        String title;
        java.util.List<net.minecraft.resources.ResourceLocation> active = java.util.List.of();
        if (isPlus) {
            java.util.List<net.minecraft.resources.ResourceLocation> keys = cachedTagGhost.isEmpty() ? java.util.List.of() : getItemTagKeys(cachedTagGhost);
            list = keys;
            title = net.minecraft.network.chat.Component.translatable("nomadsshell.furnace.tag_puller").getString() + ": Add tag";
            active = cachedTagList;
        } else {
            list = cachedTagList;
            title = net.minecraft.network.chat.Component.translatable("nomadsshell.furnace.tag_puller").getString() + ": Remove tag";
        }
        if (list.isEmpty()) return;
        int sel = isPlus ? selectedTagGhostIdx : selectedTagRemoveIdx;
        // At most 8 entries are listed; a selection beyond the eighth entry shows no marker.
        int max = Math.min(8, list.size());
        java.util.List<String> lines = new java.util.ArrayList<>();
        java.util.List<Integer> colors = new java.util.ArrayList<>();
        lines.add(title); colors.add(0xFFFFFFFF);
        for (int i=0;i<max;i++){
            var rl = list.get(i);
            String name = rl.toString();
            boolean already = isPlus && active.contains(rl);
            String label = (i==sel ? "> " : "  ") + name + (already ? " (added)" : "");
            lines.add(label); colors.add(already?0xFF55FF55:0xFFFFFFFF);
        }
        int pad = 4;
        // The box fits the widest line plus 4 px padding on each side.
        int w = 0; for (String s : lines) w = Math.max(w, font.width(s));
        // Each line takes lineHeight+1 px: a title plus three tags at a line height of 9 gives
        // 4*10+8 = 48 px.
        int h = lines.size()*(font.lineHeight+1)+pad*2;
        int tw = w + pad*2; int tx = mx + 8; int ty = my + 8;
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        // When the box would run past the right or bottom edge, it is moved to the left of or
        // above the cursor.
        if (tx + tw > screenW) tx = mx - tw - 8;
        if (ty + h > screenH) ty = my - h - 8;
        // A shadow 2 px down and right, then the dark body, then a 1 px white frame outside the
        // body.
        g.fill(tx+2, ty+2, tx+tw+2, ty+h+2, 0x77000000);
        g.fill(tx, ty, tx+tw, ty+h, 0xCC1F1F1F);
        g.fill(tx-1, ty-1, tx+tw+1, ty, 0xFFFFFFFF);
        g.fill(tx-1, ty+h, tx+tw+1, ty+h+1, 0xFFFFFFFF);
        g.fill(tx-1, ty, tx, ty+h, 0xFFFFFFFF);
        g.fill(tx+tw, ty, tx+tw+1, ty+h, 0xFFFFFFFF);
        int y = ty+pad;
        for (int i=0;i<lines.size();i++){
            String s = lines.get(i);
            // colors always grows alongside lines, so the clamp never changes the index.
            int col = colors.get(Math.min(i, colors.size()-1));
            g.drawString(font, s, tx+pad, y, col, false);
            y += font.lineHeight+1;
        }
    }
    
    /**
     * A two-line box: the tag puller title, then the mode in green for whitelist or red for
     * blacklist, placed and flipped like the tag tooltip.
     */
    private void showWhitelistTooltip(GuiGraphics g, int mx, int my, boolean whitelist) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        String title = net.minecraft.network.chat.Component.translatable("nomadsshell.furnace.tag_puller").getString();
        String mode = whitelist ? net.minecraft.network.chat.Component.translatable("nomadsshell.ui.mode_whitelist").getString() : net.minecraft.network.chat.Component.translatable("nomadsshell.ui.mode_blacklist").getString();
        int pad = 4;
        int w = Math.max(font.width(title), font.width(mode));
        int h = 2*(font.lineHeight+1)+pad*2;
        int tw = w + pad*2; int tx = mx + 8; int ty = my + 8;
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        if (tx + tw > screenW) tx = mx - tw - 8;
        if (ty + h > screenH) ty = my - h - 8;
        g.fill(tx+2, ty+2, tx+tw+2, ty+h+2, 0x77000000);
        g.fill(tx, ty, tx+tw, ty+h, 0xCC1F1F1F);
        g.fill(tx-1, ty-1, tx+tw+1, ty, 0xFFFFFFFF);
        g.fill(tx-1, ty+h, tx+tw+1, ty+h+1, 0xFFFFFFFF);
        g.fill(tx-1, ty, tx, ty+h, 0xFFFFFFFF);
        g.fill(tx+tw, ty, tx+tw+1, ty+h, 0xFFFFFFFF);
        int y = ty+pad;
        g.drawString(font, title, tx+pad, y, 0xFFFFFFFF, false);
        y += font.lineHeight+1;
        g.drawString(font, mode, tx+pad, y, whitelist?0xFF55FF55:0xFFFF5555, false);
    }
    
    /**
     * Rebuilds the same control geometry as rendering. Each hit returns after handling, and only
     * left clicks act on the three buttons, so other buttons on them do nothing.
     */
    private void handleTagSelectorClick(int slotX, int slotY, double mouseX, double mouseY, int button) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        int cx = slotX + 8;
        int cy = slotY + 16 + 2;
        int spacing = 2;
        int totalW = MINI_BTN*3 + spacing*2;
        int startX = cx - totalW/2;
        int minusX = startX;
        int wlX = startX + MINI_BTN + spacing;
        int plusX = wlX + MINI_BTN + spacing;
        
        // Click on minus button: remove selected tag
        if (mouseX >= minusX && mouseX <= minusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) {
            if (button == 0) {
                // The bounds check stops a stale index from failing after the server shrinks the
                // list.
                if (!cachedTagList.isEmpty() && selectedTagRemoveIdx >= 0 && selectedTagRemoveIdx < cachedTagList.size()) {
                    // A new list is built and sent, and the same object becomes the cache, so the
                    // next sync compares against exactly what was sent.
                    var tags = new java.util.ArrayList<>(cachedTagList);
                    tags.remove(selectedTagRemoveIdx);
                    cachedTagList = tags;
                    waitingForServerSync = true;
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new UpdateCollectorTagFilterPacket(tags, cachedTagWhitelist));
                    // Keeps the index on a valid entry: removing index 2 of 3 leaves 2 tags and
                    // the index becomes 1; emptying the list gives max(0, -1) = 0.
                    selectedTagRemoveIdx = Math.max(0, Math.min(selectedTagRemoveIdx, tags.size()-1));
                }
            }
            return;
        }
        
        // Click on middle button (whitelist/blacklist toggle)
        if (mouseX >= wlX && mouseX <= wlX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) {
            if (button == 0) {
                // Sends the current tag list with the flipped mode so the server gets both
                // together.
                cachedTagWhitelist = !cachedTagWhitelist;
                waitingForServerSync = true;
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new UpdateCollectorTagFilterPacket(cachedTagList, cachedTagWhitelist));
            }
            return;
        }
        
        // Click on plus button: add selected tag from ghost
        if (mouseX >= plusX && mouseX <= plusX + MINI_BTN && mouseY >= cy && mouseY <= cy + MINI_BTN) {
            if (button == 0) {
                if (!cachedTagGhost.isEmpty()) {
                    java.util.List<net.minecraft.resources.ResourceLocation> keys = getItemTagKeys(cachedTagGhost);
                    if (!keys.isEmpty()) {
                        // floorMod maps any stored index into the current key count before it is
                        // used.
                        var sel = keys.get(Math.floorMod(selectedTagGhostIdx, keys.size()));
                        // A tag already in the list is not added again and no packet is sent.
                        if (!cachedTagList.contains(sel)) {
                            var tags = new java.util.ArrayList<>(cachedTagList);
                            tags.add(sel);
                            cachedTagList = tags;
                            waitingForServerSync = true;
                            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new UpdateCollectorTagFilterPacket(tags, cachedTagWhitelist));
                            // The new tag becomes the removal target, so a minus click right after
                            // undoes the add.
                            selectedTagRemoveIdx = tags.size()-1;
                        }
                    }
                }
            }
            return;
        }
        
        // Click on slot itself for tag_puller ghost: left click sets ghost, right click clears, middle click toggles mode
        if (mouseX >= slotX && mouseX <= slotX + 16 && mouseY >= slotY && mouseY <= slotY + 16) {
            if (button == 0) {
                ItemStack carried = mc.player.containerMenu.getCarried();
                if (!carried.isEmpty()) {
                    cachedTagGhost = carried.copy();
                    waitingForServerSync = true;
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.UpdateCollectorTagRecorderGhostPacket(carried.copy()));
                    // auto-select first tag
                    java.util.List<net.minecraft.resources.ResourceLocation> keys = getItemTagKeys(carried);
                    // A new ghost starts its tag choice at the first key.
                    selectedTagGhostIdx = 0;
                }
            } else if (button == 1) {
                cachedTagGhost = ItemStack.EMPTY;
                waitingForServerSync = true;
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.UpdateCollectorTagRecorderGhostPacket(ItemStack.EMPTY));
            } else if (button == 2) {
                cachedTagWhitelist = !cachedTagWhitelist;
                waitingForServerSync = true;
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new UpdateCollectorTagFilterPacket(cachedTagList, cachedTagWhitelist));
            }
        }
    }
}
