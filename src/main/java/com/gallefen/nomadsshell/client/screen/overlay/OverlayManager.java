/*
 * Manages the floating widgets shown around a shell container screen. It keeps them in one list,
 * gives each a default position relative to the main GUI's origin, and passes ticks, rendering and
 * input on to them. Widgets enter through the create factories or addOverlay, and each addition or
 * removal re-sorts the list and redoes the layout. Layout reads baseX and baseY, which stay at -1
 * until updateMainGuiBounds supplies the GUI rectangle; that call also moves unpinned widgets with
 * the GUI. While the upgrade widget's fullscreen view is open, only that widget is drawn and only
 * it receives input.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.menu.IShellMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class OverlayManager {

    /**
     * List order is both the draw order and the input order. addOverlay and removeOverlay sort it
     * by category and unlock order, and mouseClicked moves a clicked widget to the end.
     */
    private final List<OverlayWidget> overlays = new ArrayList<>();
    private final Screen parentScreen;
    private final Font font;
    private final IShellMenu menu;

    /**
     * Top-left corner of the main GUI. It starts at -1 as a marker meaning no bounds have been
     * received yet; updateMainGuiBounds uses that marker to skip the first shift.
     */
    private int baseX, baseY;
    private int mainGuiWidth, mainGuiHeight;


    public OverlayManager(Screen parentScreen, Font font, IShellMenu menu) {
        this.parentScreen = parentScreen;
        this.font = font;
        this.menu = menu;
        // These -1 values make the first updateMainGuiBounds call take a position without moving
        // any widget.
        this.baseX = -1;
        this.baseY = -1;
    }

    /**
     * Only stored here and read back through isMemorizeModeActive; nothing else in this class
     * checks it.
     */
    private boolean memorizeModeActive = false;

    public void setMemorizeMode(boolean active) {
        memorizeModeActive = active;
    }
    
    public boolean isMemorizeModeActive() {
        return memorizeModeActive;
    }
    
    public void clearMemorizeMode() {
        memorizeModeActive = false;
    }

    /**
     * Receives the main GUI rectangle, moves unpinned widgets by the change in origin, then
     * recomputes default positions.
     */
    public void updateMainGuiBounds(int x, int y, int width, int height) {
        // For example, an old base of (100, 50) and a new position of (120, 50) give an offset of
        // (20, 0). On the first call the offset is taken from -1 but is not used, because of the
        // guard below.
        int offsetX = x - this.baseX;
        int offsetY = y - this.baseY;

        if (this.baseX != -1 && this.baseY != -1 && (this.baseX != x || this.baseY != y)) {
            // Main GUI position changed; move unpinned overlays along with it
            for (OverlayWidget overlay : overlays) {
                 if (!overlay.isPinned()) {
                    int currentX = overlay.getX();
                    int currentY = overlay.getY();
                    // forceUpdatePosition shifts a widget's current position so an unpinned widget
                    // keeps its place relative to the GUI. Pinned widgets stay at their screen
                    // coordinates.
                    overlay.forceUpdatePosition(currentX + offsetX, currentY + offsetY);
                 }
            }
        }

        this.baseX = x;
        this.baseY = y;
        this.mainGuiWidth = width;
        this.mainGuiHeight = height;

        // Default positions are recomputed on every call, including calls where the position has
        // not changed, because the width and height may have changed.
        updateDefaultPositions();
    }

    /**
     * Lays widgets out in list order in rows that start at baseX. A widget's default slot is only
     * assigned when it is unpinned, but pinned widgets still take up a slot, so a widget later in
     * the list gets the same slot whether or not the ones before it are pinned.
     */
    private void updateDefaultPositions() {
        var mc = Minecraft.getInstance();
        // If no client window is available, the layout falls back to a 1920 by 1080 GUI-scaled
        // screen.
        int screenWidth = mc != null && mc.getWindow() != null ? mc.getWindow().getGuiScaledWidth() : 1920;

        int screenHeight = mc != null && mc.getWindow() != null ? mc.getWindow().getGuiScaledHeight() : 1080;

        // Spacing and the first row's Y position both depend on the screen size. See the two
        // helpers below.
        int spacing = calculateOptimalSpacing(screenWidth);
        int startY = calculateOptimalStartY(screenHeight);
        int currentX = this.baseX;
        int currentY = startY;
        int rowHeight = 0;

        for (OverlayWidget overlay : overlays) {
            // The row height includes the widget just placed before the wrap test runs, so a wrap
            // advances by the tallest widget in the finished row.
            rowHeight = Math.max(rowHeight, overlay.getHeight());
            if (!overlay.isPinned()) {
                overlay.setDefaultPosition(currentX, currentY);

                // After advancing, the wrap test adds the width of the widget just placed as an
                // estimate for the next one. For example, with baseX 100, spacing 2, a screen
                // width of 400 and widgets 150 wide: the first widget sits at 100, X moves to 252,
                // and 252 + 150 = 402 is more than 380, so the next widget starts a new row at
                // 100.
                currentX += overlay.getWidth() + spacing;

                if (currentX + overlay.getWidth() > screenWidth - 20) {
                    currentX = this.baseX;
                    // The row advance uses the tallest widget on the row, including the one that
                    // triggered the wrap.
                    currentY += rowHeight + spacing;
                    rowHeight = 0;
                }
            } else {
                // This branch advances the same way for pinned widgets, so the slots for the
                // widgets that follow stay fixed.
                currentX += overlay.getWidth() + spacing;

                if (currentX + overlay.getWidth() > screenWidth - 20) {
                    currentX = this.baseX;
                    currentY += rowHeight + spacing;
                    rowHeight = 0;
                }
            }
        }
    }

    /**
     * Gap in pixels between widgets, based on GUI-scaled width. For example, a width of 1000 falls
     * in the middle band and gives 3.
     */
    private int calculateOptimalSpacing(int screenWidth) {
        if (screenWidth < 800) {
            return 2;
        } else if (screenWidth < 1200) {
            return 3;
        } else {
            return 5;
        }
    }

    /**
     * First row's Y position, placed above the main GUI. For example, a height of 700 with baseY
     * 50 gives max(20, 10) = 20. The smaller bands never go below 10 or 20, but the last band has
     * no lower limit and can go negative.
     */
    private int calculateOptimalStartY(int screenHeight) {
        if (screenHeight < 600) {
            return Math.max(10, baseY - 30);
        } else if (screenHeight < 800) {
            return Math.max(20, baseY - 40);
        } else {
            return baseY - 45;
        }
    }

    /**
     * Duplicates are ignored by equals, so adding the same widget twice does not change the order
     * or the layout.
     */
    public void addOverlay(OverlayWidget overlay) {
        if (!overlays.contains(overlay)) {
            overlays.add(overlay);
            // Enforce strict ordering every time we add widgets
            enforceWidgetOrder();
            // Sorting must come before layout, because updateDefaultPositions assigns slots in
            // list order.
            updateDefaultPositions();
        }
    }

    /**
     * Sorting and layout only happen if the widget was actually in the list.
     */
    public void removeOverlay(OverlayWidget overlay) {
        if (overlays.remove(overlay)) {
            // Ensure we still enforce strict ordering after removal
            enforceWidgetOrder();
            updateDefaultPositions();
        }
    }

    /**
     * Removes the first trash bin found, or does nothing if there is none. The furnace and
     * crafting table helpers below work the same way.
     */
    public void removeTrashBin() {
        TrashBinWidget tb = getTrashBin();
        if (tb != null) removeOverlay(tb);
    }

    public void removeFurnace() {
        FurnaceWidget fw = getFurnace();
        if (fw != null) removeOverlay(fw);
    }

    public void removeCraftingTable() {
        CraftingTableWidget ctw = getCraftingTable();
        if (ctw != null) removeOverlay(ctw);
    }

    // Sort the widget list into this order:
    // 1. All SETTINGS widgets
    // 2. All UPGRADE widgets
    // 3. Unlock system widgets (in order defined by WidgetUnlockSystem)
    private void enforceWidgetOrder() {
        // With no menu there is no shell stack, so the list keeps its current order.
        if (menu == null) return; // Cannot enforce unlock order without menu/shell
        // Compute unlock order from the shell stack
        net.minecraft.world.item.ItemStack stack = menu.getshellStack();
        // The unlock order comes from the shell item stack each time the list is sorted, so it
        // follows the stack's current state.
        List<WidgetUnlockSystem.WidgetType> order = WidgetUnlockSystem.getUnlockOrder(stack);
        // ArrayList.sort is stable, so widgets with the same rank and index keep the order in
        // which they were added.
        overlays.sort((a, b) -> {
            int ca = categoryRank(a);
            int cb = categoryRank(b);
            // Integer.compare is used instead of subtraction, so the very large ranks from
            // unlockIndex cannot overflow.
            if (ca != cb) return Integer.compare(ca, cb);
            // If same category, sort by unlock order index (if available)
            int ia = unlockIndex(a, order);
            int ib = unlockIndex(b, order);
            return Integer.compare(ia, ib);
        });
    }

    /**
     * Settings widgets rank 0, upgrade widgets rank 1, and any other widget ranks 2.
     */
    private int categoryRank(OverlayWidget ow) {
        if (ow instanceof com.gallefen.nomadsshell.client.screen.overlay.SettingsWidget) return 0;
        if (ow instanceof com.gallefen.nomadsshell.client.screen.overlay.UpgradeWidget) return 1;
        // All others are unlock widgets
        return 2;
    }

    /**
     * Maps a widget to its position in the unlock order. TeleportWidget and AutoFeederWidget are
     * matched by exact class name, so their subclasses are not matched.
     */
    private int unlockIndex(OverlayWidget ow, List<WidgetUnlockSystem.WidgetType> order) {
        WidgetUnlockSystem.WidgetType type = null;
        if (ow instanceof TrashBinWidget) type = WidgetUnlockSystem.WidgetType.TRASH_BIN;
        else if (ow instanceof FurnaceWidget) type = WidgetUnlockSystem.WidgetType.FURNACE;
        else if (ow instanceof CraftingTableWidget) type = WidgetUnlockSystem.WidgetType.CRAFTING_TABLE;
        else if (ow instanceof com.gallefen.nomadsshell.client.screen.overlay.FluidTankWidget) type = WidgetUnlockSystem.WidgetType.FLUID_TANK;
        else if (ow instanceof com.gallefen.nomadsshell.client.screen.overlay.DripstoneFarmWidget) type = WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM;
    else if (ow instanceof com.gallefen.nomadsshell.client.screen.overlay.TravelersGardenWidget) type = WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN;
    else if (ow instanceof AnvilWidget) type = WidgetUnlockSystem.WidgetType.ANVIL;
    else if ("com.gallefen.nomadsshell.client.screen.overlay.TeleportWidget".equals(ow.getClass().getName())) type = WidgetUnlockSystem.WidgetType.TELEPORTER;
    else if ("com.gallefen.nomadsshell.client.screen.overlay.autofeeder.AutoFeederWidget".equals(ow.getClass().getName())) type = WidgetUnlockSystem.WidgetType.AUTO_FEEDER;
        // A widget with no unlock type gets MAX_VALUE - 1, which places it before any typed widget
        // whose type is missing from the order list.
        if (type == null) return Integer.MAX_VALUE - 1; // widgets without an unlock type go after the known ones
        int idx = order.indexOf(type);
        // A typed widget that is not in the order list returns MAX_VALUE and sorts last within its
        // category.
        return idx >= 0 ? idx : Integer.MAX_VALUE;
    }

    /**
     * Calls tick on a widget only when its type is listed here. TravelersGarden, Guardian and
     * AutoFeeder are matched only to be skipped, and any type not listed is not ticked.
     */
    public void tick() {
        for (OverlayWidget overlay : overlays) {
            if (overlay instanceof TrashBinWidget trashBin) {
                trashBin.tick();
            } else if (overlay instanceof FurnaceWidget furnace) {
                furnace.tick();
            } else if (overlay instanceof CraftingTableWidget craftingTable) {
                craftingTable.tick();
            } else if (overlay instanceof FluidTankWidget fluidTank) {
                fluidTank.tick();
            } else if (overlay instanceof DripstoneFarmWidget df) {
                df.tick();
            } else if (overlay instanceof TravelersGardenWidget tg) {
                // Not ticked here
            } else if (overlay instanceof AnvilWidget anvil) {
                anvil.tick();
            } else if (overlay instanceof CollectorWidget collector) {
                collector.tick();
            } else if (overlay.getClass().getName().equals("com.gallefen.nomadsshell.client.screen.overlay.guardian.GuardianWidget")) {
                // Not ticked here
            } else if (overlay.getClass().getName().equals("com.gallefen.nomadsshell.client.screen.overlay.autofeeder.AutoFeederWidget")) {
                // Not ticked here
            }
        }
    }

    /**
     * Draws visible widgets in list order, so the last widget in the list is drawn on top.
     */
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        var poseStack = guiGraphics.pose();
        poseStack.pushPose();
        // Raising Z by 1000 draws overlays above the parent screen's contents. Wrapping the raise
        // in a push and pop keeps it from affecting later drawing.
        poseStack.translate(0.0, 0.0, 1000.0);
        // If upgrade fullscreen open, render only the upgrade overlay to ensure top-most priority
        UpgradeWidget upgrade = getUpgrade();
        boolean upgradeOnTop = upgrade != null && upgrade.isFullscreenOpen();
        // With fullscreen upgrade open, every other widget is skipped so none can draw over it.
        if (!upgradeOnTop) {
            for (OverlayWidget overlay : overlays) {
                if (overlay.visible) {
                    overlay.render(guiGraphics, mouseX, mouseY, partialTick);
                }
            }
        } else {
            if (upgrade.visible) upgrade.render(guiGraphics, mouseX, mouseY, partialTick);
        }
        poseStack.popPose();
    }

    /**
     * A click goes to the topmost widget first by walking the list backwards, which is the reverse
     * of render order.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // If upgrade fullscreen open, only it should receive input
        UpgradeWidget upgrade = getUpgrade();
        // The upgrade widget's result is returned even when false, so no other widget sees the
        // click while fullscreen is open.
        if (upgrade != null && upgrade.visible && upgrade.isFullscreenOpen()) {
            return upgrade.mouseClicked(mouseX, mouseY, button);
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            OverlayWidget overlay = overlays.get(i);
            if (overlay.visible && overlay.mouseClicked(mouseX, mouseY, button)) {
                // A widget that handles a click is moved to the end, so it draws on top and gets
                // clicks first. The next addOverlay or removeOverlay re-sorts the list and undoes
                // this move.
                overlays.remove(i);
                overlays.add(overlay);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike clicks, drag, release, scroll, key and char events walk the list front to back, and
     * the first widget that returns true stops the walk. The fullscreen upgrade check works the
     * same way in each of them.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        UpgradeWidget upgrade = getUpgrade();
        if (upgrade != null && upgrade.visible && upgrade.isFullscreenOpen()) {
            return upgrade.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }
        for (OverlayWidget overlay : overlays) {
            if (overlay.visible && overlay.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        UpgradeWidget upgrade = getUpgrade();
        if (upgrade != null && upgrade.visible && upgrade.isFullscreenOpen()) {
            return upgrade.mouseReleased(mouseX, mouseY, button);
        }
        for (OverlayWidget overlay : overlays) {
            if (overlay.visible && overlay.mouseReleased(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        UpgradeWidget upgrade = getUpgrade();
        if (upgrade != null && upgrade.visible && upgrade.isFullscreenOpen()) {
            return upgrade.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        for (OverlayWidget overlay : overlays) {
            if (overlay.visible && overlay.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        UpgradeWidget upgrade = getUpgrade();
        if (upgrade != null && upgrade.visible && upgrade.isFullscreenOpen()) {
            return upgrade.keyPressed(keyCode, scanCode, modifiers);
        }
        for (OverlayWidget overlay : overlays) {
            if (overlay.visible && overlay.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        UpgradeWidget upgrade = getUpgrade();
        if (upgrade != null && upgrade.visible && upgrade.isFullscreenOpen()) {
            return upgrade.charTyped(codePoint, modifiers);
        }
        for (OverlayWidget overlay : overlays) {
            if (overlay.visible && overlay.charTyped(codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares a widget's stored hover flag with a fresh isMouseOver test, and tells the widget
     * only when the two differ.
     */
    public void updateHoverStates(double mouseX, double mouseY) {
        for (OverlayWidget overlay : overlays) {
            if (overlay.visible) {
                boolean wasHovered = overlay.isHovered();
                boolean isHovered = overlay.isMouseOver(mouseX, mouseY);

                // A trash bin gets onHoverStateChanged on every call, whether or not the hover
                // state changed. On an actual change it receives the call a second time through
                // the check below.
                if (overlay instanceof TrashBinWidget trashBin) {
                    trashBin.onHoverStateChanged(isHovered);
                }

                if (wasHovered != isHovered) {
                    overlay.onHoverStateChanged(isHovered);
                }
            }
        }
    }

    /**
     * Returns the first widget of the type in list order, or null. The getters below follow the
     * same pattern.
     */
    public TrashBinWidget getTrashBin() {
        return overlays.stream()
                .filter(TrashBinWidget.class::isInstance)
                .map(TrashBinWidget.class::cast)
                .findFirst().orElse(null);
    }

    public FurnaceWidget getFurnace() {
        return overlays.stream()
                .filter(FurnaceWidget.class::isInstance)
                .map(FurnaceWidget.class::cast)
                .findFirst().orElse(null);
    }

    public CraftingTableWidget getCraftingTable() {
        return overlays.stream()
                .filter(CraftingTableWidget.class::isInstance)
                .map(CraftingTableWidget.class::cast)
                .findFirst().orElse(null);
    }

    public FluidTankWidget getFluidTank() {
        return overlays.stream()
                .filter(FluidTankWidget.class::isInstance)
                .map(FluidTankWidget.class::cast)
                .findFirst().orElse(null);
    }

    public DripstoneFarmWidget getDripstoneFarm() {
        return overlays.stream()
                .filter(com.gallefen.nomadsshell.client.screen.overlay.DripstoneFarmWidget.class::isInstance)
                .map(com.gallefen.nomadsshell.client.screen.overlay.DripstoneFarmWidget.class::cast)
                .findFirst().orElse(null);
    }

    public com.gallefen.nomadsshell.client.screen.overlay.TravelersGardenWidget getTravelersGarden() {
        return overlays.stream()
                .filter(com.gallefen.nomadsshell.client.screen.overlay.TravelersGardenWidget.class::isInstance)
                .map(com.gallefen.nomadsshell.client.screen.overlay.TravelersGardenWidget.class::cast)
                .findFirst().orElse(null);
    }

    public SettingsWidget getSettings() {
        return overlays.stream()
                .filter(SettingsWidget.class::isInstance)
                .map(SettingsWidget.class::cast)
                .findFirst().orElse(null);
    }

    public UpgradeWidget getUpgrade() {
        return overlays.stream()
                .filter(UpgradeWidget.class::isInstance)
                .map(UpgradeWidget.class::cast)
                .findFirst().orElse(null);
    }

    /**
     * Returns a copy, so callers cannot reorder or change the internal list.
     */
    public List<OverlayWidget> getOverlays() {
        return new ArrayList<>(overlays);
    }

    /**
     * Only unpinned widgets go back to their default positions; pinned ones keep their place.
     */
    public void resetAllPositions() {
        for (OverlayWidget overlay : overlays) {
            if (!overlay.isPinned()) {
                overlay.resetPosition();
            }
        }
    }

    /**
     * Only sets the visible flag. Hidden widgets still take up layout slots and are still ticked.
     */
    public void setAllVisible(boolean visible) {
        for (OverlayWidget overlay : overlays) {
            overlay.visible = visible;
        }
    }

    public void resetUnpinnedWidgets() {
        for (OverlayWidget overlay : overlays) {
            if (!overlay.isPinned()) {
                overlay.resetPosition();
            }
        }
    }

    /**
     * Widgets are built at (0, 0); addOverlay then gives them a default position based on the
     * current base and list order.
     */
    public TrashBinWidget createTrashBin() {
        TrashBinWidget trashBin = new TrashBinWidget(0, 0, font, menu);
        addOverlay(trashBin);
        return trashBin;
    }

    public FurnaceWidget createFurnace() {
        FurnaceWidget furnace = new FurnaceWidget(0, 0, font, menu);
        addOverlay(furnace);
        return furnace;
    }

    public CraftingTableWidget createCraftingTable() {
        CraftingTableWidget craftingTable = new CraftingTableWidget(0, 0, font, menu);
        addOverlay(craftingTable);
        return craftingTable;
    }

    public FluidTankWidget createFluidTank() {
        FluidTankWidget w = new FluidTankWidget(0, 0, font, menu);
        addOverlay(w);
        return w;
    }

    public DripstoneFarmWidget createDripstoneFarm() {
        DripstoneFarmWidget w = new DripstoneFarmWidget(0, 0, font, menu);
        addOverlay(w);
        return w;
    }

    public SettingsWidget createSettings() {
        SettingsWidget settings = new SettingsWidget(0, 0, font, menu, this);
        addOverlay(settings);
        return settings;
    }

    public UpgradeWidget createUpgrade() {
        UpgradeWidget upgrade = new UpgradeWidget(0, 0, font, menu);
        addOverlay(upgrade);
        return upgrade;
    }

    public CollectorWidget createCollector() {
        CollectorWidget collector = new CollectorWidget(0, 0, font, menu);
        addOverlay(collector);
        return collector;
    }

    public MagnetWidget createMagnet() {
        MagnetWidget magnet = new MagnetWidget(0, 0, font, menu);
        addOverlay(magnet);
        return magnet;
    }

    public CompassWidget createCompass() {
        CompassWidget compass = new CompassWidget(0, 0, font, menu);
        addOverlay(compass);
        return compass;
    }

    /**
     * Loads the teleport widget by name through reflection.
     */
    public com.gallefen.nomadsshell.client.screen.overlay.OverlayWidget createTeleporter() {
        try {
            // Any failure, such as a missing class, no matching constructor or an error in the
            // constructor, is caught and leads to a null return.
            Class<?> cls = Class.forName("com.gallefen.nomadsshell.client.screen.overlay.TeleportWidget");
            java.lang.reflect.Constructor<?> ctor = cls.getConstructor(int.class, int.class, net.minecraft.client.gui.Font.class, com.gallefen.nomadsshell.menu.IShellMenu.class);
            Object widget = ctor.newInstance(0, 0, font, menu);
            // An instance that is not an OverlayWidget is dropped without being added, and null is
            // returned.
            if (widget instanceof com.gallefen.nomadsshell.client.screen.overlay.OverlayWidget ow) {
                addOverlay(ow);
                return ow;
            }
        } catch (Throwable ignored) {
        }
        // Callers must handle null when the widget could not be created.
        return null;
    }

    /**
     * Creates the guardian widget through reflection and returns it as Object. A non-null result
     * is added only if it is an OverlayWidget.
     */
    public Object createGuardian() {
        try {
            Class<?> cls = Class.forName("com.gallefen.nomadsshell.client.screen.overlay.guardian.GuardianWidget");
            java.lang.reflect.Constructor<?> ctor = cls.getConstructor(int.class, int.class, net.minecraft.client.gui.Font.class, com.gallefen.nomadsshell.menu.IShellMenu.class);
            // Place to the right of the main GUI with a 10px gap
            int guardianX = this.baseX + this.mainGuiWidth + 10;
            // Uses the stored bounds directly. Before any updateMainGuiBounds call, the base of -1
            // and a width of 0 give (9, -46).
            int guardianY = this.baseY - 45;
            Object widget = ctor.newInstance(guardianX, guardianY, font, menu);
            if (widget instanceof com.gallefen.nomadsshell.client.screen.overlay.OverlayWidget ow) addOverlay(ow);
            // Any failure during lookup or construction returns null, and nothing is added.
            return widget;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns null without creating anything when the travelersgarden mod is not loaded, or when
     * the mod list query itself throws.
     */
    public com.gallefen.nomadsshell.client.screen.overlay.TravelersGardenWidget createTravelersGarden() {
        try {
            // Guard: ensure Travelers Garden mod loaded before creating widget
            if (!net.neoforged.fml.ModList.get().isLoaded("travelersgarden")) return null;
        } catch (Throwable t) {
            return null;
        }
        // Construction happens outside the try, so exceptions thrown by the widget's constructor
        // reach the caller.
        com.gallefen.nomadsshell.client.screen.overlay.TravelersGardenWidget w = new com.gallefen.nomadsshell.client.screen.overlay.TravelersGardenWidget(0, 0, font, menu);
        addOverlay(w);
        return w;
    }

    public com.gallefen.nomadsshell.client.screen.overlay.AnvilWidget createAnvil() {
        com.gallefen.nomadsshell.client.screen.overlay.AnvilWidget anvil = new com.gallefen.nomadsshell.client.screen.overlay.AnvilWidget(0, 0, font, menu);
        addOverlay(anvil);
        return anvil;
    }

    public com.gallefen.nomadsshell.client.screen.overlay.autofeeder.AutoFeederWidget createAutoFeeder() {
        com.gallefen.nomadsshell.client.screen.overlay.autofeeder.AutoFeederWidget autoFeeder = new com.gallefen.nomadsshell.client.screen.overlay.autofeeder.AutoFeederWidget(0, 0, font, menu);
        addOverlay(autoFeeder);
        return autoFeeder;
    }

    /**
     * Passes the change to the first settings widget in the list and returns its result; returns
     * false if there is none. adjustWidth below does the same.
     */
    public boolean adjustHeight(int delta) {
        // Find first SettingsWidget and adjust height
        for (OverlayWidget overlay : overlays) {
            if (overlay instanceof com.gallefen.nomadsshell.client.screen.overlay.SettingsWidget settingsWidget) {
                return settingsWidget.adjustHeight(delta);
            }
        }
        return false;
    }

    public boolean adjustWidth(int delta) {
        // Find first SettingsWidget and adjust width
        for (OverlayWidget overlay : overlays) {
            if (overlay instanceof com.gallefen.nomadsshell.client.screen.overlay.SettingsWidget settingsWidget) {
                return settingsWidget.adjustWidth(delta);
            }
        }
        return false;
    }

    /**
     * Does nothing unless the parent screen is a VirtualShellScreen.
     */
    public void triggerScreenRecalculation() {
        if (parentScreen instanceof com.gallefen.nomadsshell.client.screen.VirtualShellScreen virtualScreen) {
            virtualScreen.refreshDimensions();
        }
    }

    /**
     * Returns the first settings widget's cached dimensions, or null when there is no settings
     * widget.
     */
    public int[] getCachedDimensions() {
        // Get cached dimensions from SettingsWidget
        for (OverlayWidget overlay : overlays) {
            if (overlay instanceof com.gallefen.nomadsshell.client.screen.overlay.SettingsWidget settingsWidget) {
                return settingsWidget.getCachedDimensions();
            }
        }
        return null; // No SettingsWidget found
    }

    /**
     * Only visible crafting widgets are checked.
     */
    public int getCursorCountOverride() {
        // Get cursor count override from a visible CraftingTableWidget
        for (OverlayWidget overlay : overlays) {
            if (overlay instanceof CraftingTableWidget craftingWidget && craftingWidget.visible) {
                int override = craftingWidget.getCursorCountOverride();
                // A negative value from one widget does not end the search; the next visible
                // crafting widget is checked.
                if (override >= 0) {
                    return override;
                }
            }
        }
        return -1; // No override
    }

}
