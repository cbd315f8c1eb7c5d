package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.FurnaceSlotInteractionPacket;
import com.gallefen.nomadsshell.network.FurnaceTemplateSlotPacket;
import com.gallefen.nomadsshell.network.MoveItemToShellPacket;
import com.gallefen.nomadsshell.network.ToggleFurnaceInputSourcePacket;
import com.gallefen.nomadsshell.network.UpdateFurnaceLiquidFuelPacket;
import com.gallefen.nomadsshell.network.UpdateFurnaceTagFilterPacket;
import com.gallefen.nomadsshell.network.UpdateFurnaceTagRecorderGhostPacket;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Every render and input override below starts with the base class lock check, isUnlocked. While
 * locked, each one defers to LockableWidget first and then only swallows events that land inside
 * the widget's bounds, so nothing behind a locked panel receives them.
 */
public class FurnaceWidget extends LockableWidget {
    
    // Furnace state
    private ItemStack inputItem = ItemStack.EMPTY;
    /**
     * Input, fuel and output hold whatever WidgetDataHelper returned on the last refresh. Click
     * handlers never change them directly; they send requests to the server and wait for the next
     * refresh to show the result.
     */
    private ItemStack fuelItem = ItemStack.EMPTY;
    private ItemStack outputItem = ItemStack.EMPTY;
    /**
     * Progress and burn counters are measured against maxSmeltingTime and maxFuelBurnTime. The
     * draw code turns them into fill fractions of a 16 px slot, so the ratio matters, not the
     * absolute values.
     */
    private int smeltingProgress = 0;
    private int fuelBurnTime = 0;
    /**
     * Zero means no known full burn duration. drawFuelSlotWithIndicator and getFuelProgress check
     * for zero before dividing by it.
     */
    private int maxFuelBurnTime = 0;
    // Max smelting time adapts to Performance upgrade level
    // Base normal furnace = 300 ticks (15s). Each speed tier decreases it.
    private int maxSmeltingTime = 300;
    // Performance runtime percentages (defaults when no player)
    private int speedBonusPct = 0;       // percent bonus from speed upgrades
    /**
     * Both percentages are rebuilt from the performance upgrade level on every refresh and reset
     * to zero when there is no player. drawPerfBadges adds them to fixed bases of 50 and 25 before
     * printing them.
     */
    private int fuelBonusPct = 0;        // percent bonus to burn time from efficiency
    
    // Furnace templates and cached values
    private List<ItemStack> inputTemplates = Arrays.asList(
        ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
        ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY
    );
    /**
     * Each row holds eight entries that line up by index with the template slots drawn in Tier II
     * expanded. The draw loops check the index against the size before reading, and
     * handleTemplateSlotClick replaces the whole list instead of editing it in place.
     */
    private List<ItemStack> fuelTemplates = Arrays.asList(
        ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
        ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY
    );
    /**
     * Only the server changes this setting. handleInputSourceToggle sends a request and leaves the
     * field alone, so the button colour changes on the refresh after the server applies it.
     */
    private boolean inputFromBoth = false;
    
    // Locally cached tag recorder data
    private List<ResourceLocation> cachedInputTagList = new ArrayList<>();
    /**
     * These tag lists and whitelist flags are local copies of the server's tag recorder filter for
     * the input and fuel rows. Clicks edit the copies and send the complete list plus mode, so the
     * panel shows the change before the server echoes it back.
     */
    private boolean cachedInputTagWhitelist = true;
    private List<ResourceLocation> cachedFuelTagList = new ArrayList<>();
    private boolean cachedFuelTagWhitelist = true;
    
    // Flag to track if we're waiting for server sync
    private boolean waitingForServerSync = false;
    
    // Animation state
    private float animationTime = 0.0f;
    /**
     * Set only in tick(): true when smelting progress and fuel burn time are both above zero. It
     * is exposed through isSmelting() and is not used for drawing here.
     */
    private boolean isSmelting = false;
    
    // Widget state
    private boolean isExpanded = false;
    // Timeout logo mode flag (reuses Furnace icon) when image mode enabled and idle
    private boolean logoMode = false;

    // Info popup state (performance labels)
    private String infoPopupText = null;
    /**
     * tick() counts this down once per tick and clears infoPopupText when it reaches zero, which
     * hides the popup in renderMainContent. The 60 set by showInfoPopup lasts about three seconds
     * at 20 ticks per second, and the countdown pauses while the widget is idle.
     */
    private int infoPopupTimer = 0; // ticks
    private int infoPopupX = 0;
    private int infoPopupY = 0;
    
    // Stored label bounds for hover hit-testing
    private int topLabelX, topLabelY, topLabelW, topLabelH;
    /**
     * drawPerfBadges fills these on every expanded render, and mouseClicked reads them. Label
     * clicks are therefore tested against where the labels were last drawn, and all values stay
     * zero until the first expanded frame.
     */
    private int bottomLabelX, bottomLabelY, bottomLabelW, bottomLabelH;
    
    // Throttled save parameters
    private int saveCounter = 0;
    private static final int SAVE_INTERVAL = 20; // Save every second (20 ticks)
    
    // Widget dimensions (only drawable area; no extra outer background)
    private static final int TITLE_BAR_HEIGHT = 12;
    /**
     * Every slot rectangle, progress fill and hit test uses this size. Borders are drawn one pixel
     * outside it, giving an 18 px square per slot.
     */
    private static final int SLOT_SIZE = 16;
    
    // Tier I layout
    private static final int COLLAPSED_WIDTH = 44;
    private static final int COLLAPSED_HEIGHT = 36;
    private static final int COLLAPSED_INPUT_X = 4;
    private static final int COLLAPSED_INPUT_Y = 6;
    private static final int COLLAPSED_OUTPUT_X = 24;
    private static final int COLLAPSED_OUTPUT_Y = 6;
    private static final int EXPANDED_WIDTH = 48;
    private static final int EXPANDED_HEIGHT = 62;
    private static final int EXPANDED_INPUT_X = 4;
    private static final int EXPANDED_INPUT_Y = 6;
    private static final int EXPANDED_FUEL_X = 4;
    private static final int EXPANDED_FUEL_Y = 28;
    private static final int EXPANDED_OUTPUT_X = 26;
    private static final int EXPANDED_OUTPUT_Y = 17;
    
    // Tier II layout
    private static final int TIER_II_COLLAPSED_WIDTH = 44;
    private static final int TIER_II_COLLAPSED_HEIGHT = 36;
    private static final int TIER_II_COLLAPSED_INPUT_X = 4;
    private static final int TIER_II_COLLAPSED_INPUT_Y = 6;
    private static final int TIER_II_COLLAPSED_OUTPUT_X = 24;
    private static final int TIER_II_COLLAPSED_OUTPUT_Y = 6;
    /**
     * Eight template slots starting at x 4 with 18 px spacing end at 4 + 7 × 18 + 16 = 146, inside
     * the 150 px width. The rightmost tag recorder controls reach x 149.
     */
    private static final int TIER_II_EXPANDED_WIDTH = 150;
    private static final int TIER_II_EXPANDED_HEIGHT = 110;
    /**
     * The furnace block is pushed down to y 26 so the input template row at y 6 and the input tag
     * recorder controls below it (y 24..30) fit above and beside it.
     */
    private static final int TIER_II_FURNACE_INPUT_X = 4;
    private static final int TIER_II_FURNACE_INPUT_Y = 26;
    private static final int TIER_II_FURNACE_FUEL_X = 4;
    private static final int TIER_II_FURNACE_FUEL_Y = 48;
    private static final int TIER_II_FURNACE_OUTPUT_X = 26;
    private static final int TIER_II_FURNACE_OUTPUT_Y = 37;
    private static final int TIER_II_INPUT_TEMPLATES_START_X = 4;
    private static final int TIER_II_INPUT_TEMPLATES_Y = 6;
    private static final int TIER_II_TEMPLATE_SPACING = 18;
    private static final int TIER_II_FUEL_TEMPLATES_START_X = 4;
    /**
     * Fuel templates sit at y 68, below the furnace block. Their tag recorder controls are drawn
     * above the slot, at 68 − 6 − 2 = 60, and the row ends at 84 + 12 title = 96 of the 110 px
     * panel.
     */
    private static final int TIER_II_FUEL_TEMPLATES_Y = 68;
    /**
     * The input source button sits at x 48, right of the output slot (x 26..42) and level with it
     * at y 37.
     */
    private static final int TIER_II_INPUT_BUTTON_X = 48;
    private static final int TIER_II_INPUT_BUTTON_Y = 37;
    private static final int TIER_II_INPUT_BUTTON_SIZE = 16;
    
    /**
     * A stored zero counts as unset, so a widget dragged to exactly x = 0 reappears at the
     * caller's default x the next time it is constructed.
     */
    private static int loadPositionX(int defaultX) {
        int configX = OverlayConfig.FURNACE_X.get();
        return configX != 0 ? configX : defaultX; // Use 0 as "not set" indicator
    }

    /**
     * Rebuilt each time the menu is shown, so the label always names the action
     * handleContextMenuAction will perform next: disable when image mode is on, enable when it is
     * off.
     */
    @Override
    protected String getContextMenuLabel() {
        boolean enabled = OverlayConfig.FURNACE_USE_IMAGE_MODE.get();
        return enabled
                ? Component.translatable("nomadsshell.ui.disable_image_mode").getString()
                : Component.translatable("nomadsshell.ui.enable_image_mode").getString();
    }

    @Override
    protected void handleContextMenuAction() {
        // Flips the image-mode flag that renderMainContent and renderWidget read on every frame.
        // If saving throws, the exception is discarded and the flipped value stays set in memory.
        boolean enabled = OverlayConfig.FURNACE_USE_IMAGE_MODE.get();
        OverlayConfig.FURNACE_USE_IMAGE_MODE.set(!enabled);
        try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
    }

    /**
     * Same rule as loadPositionX: a stored zero y is treated as unset and replaced by the default.
     */
    private static int loadPositionY(int defaultY) {
        int configY = OverlayConfig.FURNACE_Y.get();
        return configY != 0 ? configY : defaultY; // Use 0 as "not set" indicator
    }
    
    /**
     * Each load helper returns an empty stack, zero or false when mc.player is null. The
     * constructor and refreshFromshell can therefore run without a player and simply show an empty
     * furnace.
     */
    private ItemStack loadInputItemFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return ItemStack.EMPTY;
        return WidgetDataHelper.getFurnaceInputItem(mc.player);
    }
    
    private ItemStack loadFuelItemFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return ItemStack.EMPTY;
        return WidgetDataHelper.getFurnaceFuelItem(mc.player);
    }
    
    private ItemStack loadOutputItemFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return ItemStack.EMPTY;
        return WidgetDataHelper.getFurnaceOutputItem(mc.player);
    }
    
    private int loadSmeltingProgressFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        return WidgetDataHelper.getFurnaceSmeltingProgress(mc.player);
    }
    
    private int loadFuelBurnTimeFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        return WidgetDataHelper.getFurnaceFuelBurnTime(mc.player);
    }
    
    private int loadMaxFuelBurnTimeFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        return WidgetDataHelper.getFurnaceMaxFuelBurnTime(mc.player);
    }
    
    /**
     * Without a player this returns eight empties, matching the eight-slot width the template draw
     * and click loops expect.
     */
    private List<ItemStack> loadInputTemplatesFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return Arrays.asList(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
                ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);
        return WidgetDataHelper.getFurnaceInputTemplates(mc.player);
    }
    
    /**
     * Same fallback as the input row: eight empty stacks when there is no player.
     */
    private List<ItemStack> loadFuelTemplatesFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return Arrays.asList(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
                ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);
        return WidgetDataHelper.getFurnaceFuelTemplates(mc.player);
    }
    
    /**
     * Returning false with no player makes the input source button show its grey backpack-only
     * state.
     */
    private boolean loadInputSourceFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        return WidgetDataHelper.getFurnaceInputFromBoth(mc.player);
    }
    
    /**
     * Only stopDragging calls this, so the config is written once when a drag ends rather than on
     * every mouseDragged event. Save failures are ignored and the in-memory values stay updated.
     */
    private void savePositionToConfig() {
        try {
            OverlayConfig.FURNACE_X.set(getX());
            OverlayConfig.FURNACE_Y.set(getY());
            OverlayConfig.SPEC.save();
        } catch (Exception e) {
            // Silently handle config save errors
        }
    }
    
    /**
     * Called from the togglePin override after the base class has flipped isPinned, so it stores
     * the new state.
     */
    private void savePinStateToConfig() {
        try {
            OverlayConfig.FURNACE_PINNED.set(isPinned);
            OverlayConfig.SPEC.save();
        } catch (Exception e) {
            // Silently handle config save errors
        }
    }
    
    /**
     * Called from toggleExpand after the flag flips. The constructor reads the stored value back,
     * so the expanded state survives recreating the widget.
     */
    private void saveExpandedStateToConfig() {
        try {
            OverlayConfig.FURNACE_EXPANDED.set(isExpanded);
            OverlayConfig.SPEC.save();
        } catch (Exception e) {
            // Silently handle config save errors
        }
    }
    
    /**
     * Position comes from config when set, otherwise from the caller's x and y. Slot contents,
     * progress, templates and input source are loaded from the shell once here, while pin and
     * expanded state come from config. Upgrade percentages and maxSmeltingTime keep their defaults
     * of 0, 0 and 300 until the first refreshFromshell.
     */
    public FurnaceWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.furnace"), font, 
                WidgetUnlockSystem.WidgetType.FURNACE, menu);
        
        // Load state from shell
        this.inputItem = loadInputItemFromshell();
        this.fuelItem = loadFuelItemFromshell();
        this.outputItem = loadOutputItemFromshell();
        this.isPinned = OverlayConfig.FURNACE_PINNED.get();
        this.isExpanded = OverlayConfig.FURNACE_EXPANDED.get();
        this.smeltingProgress = loadSmeltingProgressFromshell();
        this.fuelBurnTime = loadFuelBurnTimeFromshell();
        this.maxFuelBurnTime = loadMaxFuelBurnTimeFromshell();
        this.inputTemplates = loadInputTemplatesFromshell();
        this.fuelTemplates = loadFuelTemplatesFromshell();
        this.inputFromBoth = loadInputSourceFromshell();
    }
    
    /**
     * Pulls every displayed value from WidgetDataHelper. While waitingForServerSync is set after a
     * local template or tag edit, it first compares the server's templates, tag lists and
     * whitelist flags with the local ones. Any difference means the edit has not come back yet, so
     * those local values are kept and only live furnace data updates. Once everything matches, the
     * flag clears and the normal path runs, which overwrites templates and the tag caches from the
     * server again.
     */
    private void refreshFromshell() {
        Minecraft mc = Minecraft.getInstance();
        
        // If we're waiting for server sync, check if server state now matches our cache
        if (waitingForServerSync && mc.player != null) {
            // The server-side values are read fresh here only for comparison; nothing is assigned
            // from them in this branch.
            List<ResourceLocation> serverInputTagList = WidgetDataHelper.getFurnaceInputTags(mc.player);
            boolean serverInputWhitelist = WidgetDataHelper.isFurnaceInputTagWhitelist(mc.player);
            List<ResourceLocation> serverFuelTagList = WidgetDataHelper.getFurnaceFuelTags(mc.player);
            boolean serverFuelWhitelist = WidgetDataHelper.isFurnaceFuelTagWhitelist(mc.player);
            
            // Also check template items
            List<ItemStack> serverInputTemplates = loadInputTemplatesFromshell();
            List<ItemStack> serverFuelTemplates = loadFuelTemplatesFromshell();
            
            // Check if our cached values now match the server's values
            boolean inputTagsMatch = cachedInputTagList.equals(serverInputTagList) && 
                                   cachedInputTagWhitelist == serverInputWhitelist;
            boolean fuelTagsMatch = cachedFuelTagList.equals(serverFuelTagList) && 
                                  cachedFuelTagWhitelist == serverFuelWhitelist;
            // Template rows are compared slot by slot, including counts. A local template placed
            // with count 1 only matches once the server reports the same item in the same slot.
            boolean inputTemplatesMatch = listsMatch(inputTemplates, serverInputTemplates);
            boolean fuelTemplatesMatch = listsMatch(fuelTemplates, serverFuelTemplates);
            
            // A mismatch returns early after updating slot contents, progress, upgrade percentages
            // and input source. The normal path below would otherwise replace the local templates
            // and tag caches with stale server values and make the user's edit flicker back.
            if (!inputTagsMatch || !fuelTagsMatch || !inputTemplatesMatch || !fuelTemplatesMatch) {
                // Server hasn't synced yet: keep local templates/tags, only update non-cached items
                inputItem = loadInputItemFromshell();
                fuelItem = loadFuelItemFromshell();
                outputItem = loadOutputItemFromshell();
                smeltingProgress = loadSmeltingProgressFromshell();
                fuelBurnTime = loadFuelBurnTimeFromshell();
                maxFuelBurnTime = loadMaxFuelBurnTimeFromshell();
                
                // Update performance context
                if (mc.player != null) {
                    // mc.player is known to be non-null here, because the enclosing branch
                    // requires it, so this recomputation always runs on the waiting path.
                    int perfLevel = WidgetDataHelper.getFurnacePerfUpgradeLevel(mc.player);
                    speedBonusPct = 0;
                    if (perfLevel >= 1) speedBonusPct += 25; // Speed 1
                    if (perfLevel >= 3) speedBonusPct += 25; // Speed 2
                    if (perfLevel >= 5) speedBonusPct += 50; // Speed 3
                    fuelBonusPct = 0;
                    if (perfLevel >= 2) fuelBonusPct += 25; // Efficiency 1
                    if (perfLevel >= 4) fuelBonusPct += 25; // Efficiency 2
                    if (perfLevel >= 6) fuelBonusPct += 50; // Efficiency 3
                    // Smelting time equals base time divided by (1 + speedBonusPct/100)
                    int baseSmeltTicks = 300;
                    double speedFactor = 1.0 + (speedBonusPct / 100.0);
                    // Same formula as the normal path. Math.max(1, …) keeps the value that the
                    // progress code divides by above zero.
                    maxSmeltingTime = Math.max(1, (int) Math.round(baseSmeltTicks / speedFactor));
                }
                inputFromBoth = loadInputSourceFromshell();
                return;
            } else {
                // Server has synced, reset waiting flag
                waitingForServerSync = false;
            }
        }
        
        // Normal refresh
        inputItem = loadInputItemFromshell();
        // Normal path, reached when not waiting, when there is no player, or on the refresh where
        // the server's state has just caught up with the local edit.
        fuelItem = loadFuelItemFromshell();
        outputItem = loadOutputItemFromshell();
        smeltingProgress = loadSmeltingProgressFromshell();
        fuelBurnTime = loadFuelBurnTimeFromshell();
        maxFuelBurnTime = loadMaxFuelBurnTimeFromshell();

        // Update performance context
        if (mc.player != null) {
            // Odd levels add speed and even levels add efficiency. For example, level 3 gives
            // speed 25 + 25 = 50 % and fuel 25 %, so speedFactor is 1.5 and maxSmeltingTime is 300
            // / 1.5 = 200 ticks. Level 6 gives 100 % for both and 300 / 2 = 150 ticks.
            int perfLevel = WidgetDataHelper.getFurnacePerfUpgradeLevel(mc.player);
            speedBonusPct = 0;
            if (perfLevel >= 1) speedBonusPct += 25; // Speed 1
            if (perfLevel >= 3) speedBonusPct += 25; // Speed 2
            if (perfLevel >= 5) speedBonusPct += 50; // Speed 3
            fuelBonusPct = 0;
            if (perfLevel >= 2) fuelBonusPct += 25; // Efficiency 1
            if (perfLevel >= 4) fuelBonusPct += 25; // Efficiency 2
            if (perfLevel >= 6) fuelBonusPct += 50; // Efficiency 3
            int baseSmeltTicks = 300;
            double speedFactor = 1.0 + (speedBonusPct / 100.0);
            maxSmeltingTime = Math.max(1, (int) Math.round(baseSmeltTicks / speedFactor));
        } else {
            // Reset to base time if no player context
            maxSmeltingTime = 300;
            // Without a player, every upgrade value goes back to the base: 300 ticks and no
            // bonuses.
            speedBonusPct = 0;
            fuelBonusPct = 0;
        }
        // Templates are overwritten unconditionally here, which is why local edits rely on
        // waitingForServerSync and the early return above to survive until the server agrees.
        inputTemplates = loadInputTemplatesFromshell();
        fuelTemplates = loadFuelTemplatesFromshell();
        inputFromBoth = loadInputSourceFromshell();
        
        // Update cached tag recorder data
        if (mc.player != null) {
            List<ResourceLocation> serverInputTagList = WidgetDataHelper.getFurnaceInputTags(mc.player);
            // A new ArrayList is stored only when the contents differ, so the cache owns its own
            // list. Equal lists keep the existing object.
            if (!cachedInputTagList.equals(serverInputTagList)) {
                cachedInputTagList = new ArrayList<>(serverInputTagList);
            }
            
            // The whitelist flags are simply copied from the server whenever they differ; the
            // checks only avoid redundant writes.
            boolean serverInputWhitelist = WidgetDataHelper.isFurnaceInputTagWhitelist(mc.player);
            if (cachedInputTagWhitelist != serverInputWhitelist) {
                cachedInputTagWhitelist = serverInputWhitelist;
            }
            
            List<ResourceLocation> serverFuelTagList = WidgetDataHelper.getFurnaceFuelTags(mc.player);
            if (!cachedFuelTagList.equals(serverFuelTagList)) {
                cachedFuelTagList = new ArrayList<>(serverFuelTagList);
            }
            
            boolean serverFuelWhitelist = WidgetDataHelper.isFurnaceFuelTagWhitelist(mc.player);
            if (cachedFuelTagWhitelist != serverFuelWhitelist) {
                cachedFuelTagWhitelist = serverFuelWhitelist;
            }
        }
    }
    
    /**
     * Compares two template lists position by position with ItemStack.matches, which requires the
     * same item, count and components. Lists of different sizes never match, and two empty stacks
     * at the same index count as equal.
     */
    private boolean listsMatch(List<ItemStack> list1, List<ItemStack> list2) {
        if (list1.size() != list2.size()) return false;
        for (int i = 0; i < list1.size(); i++) {
            if (!ItemStack.matches(list1.get(i), list2.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Left empty because renderMainContent draws every layout itself, choosing between them from
     * the tier and isExpanded.
     */
    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Don't render anything in expanded content - furnace interface handles it
    }
    
    /**
     * Draws one frame in a fixed order: refresh data, title bar, content background, control
     * buttons, then either the logo icon or the tier-specific slots, and finally the info popup
     * and context menu on top. Drawing later means drawing over earlier layers, so the popup and
     * menu must stay last.
     */
    @Override
    protected void renderMainContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Return early if widget is locked - don't draw anything
        if (!isUnlocked()) {
            return;
        }
        
        // Refresh data from shell
        refreshFromshell();

        // refreshFromshell also runs from tick, but calling it here means each frame shows the
        // latest WidgetDataHelper values even between ticks.
        int x = getX();
        int y = getY();
        
        // Update animation
        animationTime += partialTick;
        
        // Determine current tier from shell
        Minecraft mc = Minecraft.getInstance();
        // Without a player the widget falls back to Tier I. With a player, the tier comes from the
        // worn shell's furnace unlock data.
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
        if (mc.player != null) {
            ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
            currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
        }
        
        // Timeout logo mode (only if image mode enabled)
        boolean imageEnabled = OverlayConfig.FURNACE_USE_IMAGE_MODE.get();
        // Logo mode needs both the image-mode setting and the idle timeout. tick() may set
        // logoMode on its own, but this assignment recomputes it every frame.
        logoMode = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.FURNACE);

    // Use tier-specific dimensions
    // Tier I collapsed matches Tier II collapsed footprint; expanded only above
    int currentWidth = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ? 
                (isExpanded ? TIER_II_EXPANDED_WIDTH : TIER_II_COLLAPSED_WIDTH) :
                (isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH);
    int currentHeight = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ? 
                (isExpanded ? TIER_II_EXPANDED_HEIGHT : TIER_II_COLLAPSED_HEIGHT) :
                (isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT);
        
        // Draw title bar (drag area)
        guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());
        // Hover overlay for title bar: use transparent black (light) / white (dark)
        boolean titleBarHovered = mouseX >= x && mouseX <= x + currentWidth && 
                                 mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
        if (titleBarHovered || isDragging) {
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF; // light: alpha=48; dark: alpha=48
            guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, hoverOverlay);
        }
        
        // Draw content background
        int contentY = y + TITLE_BAR_HEIGHT;
        // The content area starts under the title bar, so collapsed views have 36 − 12 = 24 px of
        // content.
        int contentHeight = currentHeight - TITLE_BAR_HEIGHT;
        guiGraphics.fill(x, contentY, x + currentWidth, contentY + contentHeight, Theme.panelBg());
        
        // Render control buttons (overlay)
        renderControlButtons(guiGraphics, mouseX, mouseY, currentWidth, currentHeight);
        
        // In logo mode and not hovered, draw only the icon instead of the interface (title bar and controls stay)
        boolean hoveredWidget = mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight;
        // In logo mode the full interface only appears while the pointer is over the widget;
        // otherwise the icon replaces the slots and the popup and context menu are skipped for
        // that frame.
        if (logoMode && !hoveredWidget) {
            renderLogoIcon(guiGraphics, x, contentY, currentWidth, contentHeight);
            return;
        }

        // Draw furnace interface based on current tier
        if (currentTier == WidgetUnlockSystem.WidgetTier.TIER_II) {
            if (isExpanded) {
                drawTierTwoExpandedInterface(guiGraphics, x, contentY, mouseX, mouseY);
            } else {
                drawTierTwoCollapsedInterface(guiGraphics, x, contentY, mouseX, mouseY);
            }
        } else {
            if (isExpanded) {
                drawExpandedInterface(guiGraphics, x, contentY, mouseX, mouseY);
            } else {
                drawCollapsedInterface(guiGraphics, x, contentY, mouseX, mouseY);
            }
        }
        
        // Draw info popup (performance labels)
        if (infoPopupText != null && infoPopupTimer > 0) {
            // The popup is drawn at the position fixed when it was opened, not at the current
            // cursor, and it stays until infoPopupTimer runs out in tick().
            int pad = 4;
            int popupW = font.width(infoPopupText) + pad * 2;
            int popupH = font.lineHeight + pad * 2;
            int px = infoPopupX;
            int py = infoPopupY;
            // shadow
            guiGraphics.fill(px + 2, py + 2, px + popupW + 2, py + popupH + 2, 0x77000000);
            // bg panel
            guiGraphics.fill(px, py, px + popupW, py + popupH, 0xCC1F1F1F);
            // border
            guiGraphics.fill(px - 1, py - 1, px + popupW + 1, py, 0xFFFFFFFF);
            guiGraphics.fill(px - 1, py + popupH, px + popupW + 1, py + popupH + 1, 0xFFFFFFFF);
            guiGraphics.fill(px - 1, py, px, py + popupH, 0xFFFFFFFF);
            guiGraphics.fill(px + popupW, py, px + popupW + 1, py + popupH, 0xFFFFFFFF);
            // text
            guiGraphics.drawString(font, infoPopupText, px + pad, py + pad, 0xFFFFFFFF, false);
        }

        // Render context menu on top if visible
        if (showContextMenu) {
            // Drawn last so the menu covers the slots and popup beneath it.
            renderContextMenu(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * Centres a 16 px icon in the content area. In the collapsed 44 × 24 content area that gives
     * iconX = x + (44 − 16) / 2 = x + 14 and iconY = contentY + (24 − 16) / 2 = contentY + 4.
     */
    private void renderLogoIcon(GuiGraphics guiGraphics, int x, int contentY, int currentWidth, int currentHeight) {
        int iconSize = 16;
        int iconX = x + (currentWidth - iconSize) / 2;
        int iconY = contentY + (currentHeight - iconSize) / 2;
        guiGraphics.blit(Theme.icon("fire"), iconX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize);
    }
    
    /**
     * Draws the pin button in the top-right 8 px square (right edge minus 10) and the expand
     * button 10 px further left. The pin is a filled T shape when pinned and a grey outline when
     * not, and the expand icon is a half-scale texture with a drawn fallback.
     */
    private void drawControlButtons(GuiGraphics guiGraphics, int x, int y, int width, int mouseX, int mouseY) {
        // Pin button (top right)
        int pinX = x + width - 8 - 2;
        int pinY = y + 2;
        boolean pinHovered = mouseX >= pinX && mouseX <= pinX + 8 && mouseY >= pinY && mouseY <= pinY + 8;
        
        // Draw button background (theme-aware)
        guiGraphics.fill(pinX, pinY, pinX + 8, pinY + 8, Theme.buttonBg(pinHovered));
        
        // Draw pin icon
        if (isPinned) {
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 6, 0xFFFFFFFF);
            guiGraphics.fill(pinX + 2, pinY + 2, pinX + 6, pinY + 3, 0xFFFFFFFF);
        } else {
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 2, 0xFFAAAAAA);
            guiGraphics.fill(pinX + 3, pinY + 5, pinX + 5, pinY + 6, 0xFFAAAAAA);
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 3, pinY + 6, 0xFFAAAAAA);
            guiGraphics.fill(pinX + 5, pinY + 2, pinX + 5, pinY + 6, 0xFFAAAAAA);
        }
        
        // Expand button (left of pin) using expand/collapse icon
        int expandX = x + width - 8 - 2 - 8 - 2;
        int expandY = y + 2;
        boolean expandHovered = mouseX >= expandX && mouseX <= expandX + 8 && mouseY >= expandY && mouseY <= expandY + 8;
    guiGraphics.fill(expandX, expandY, expandX + 8, expandY + 8, Theme.buttonBg(expandHovered));
        // Scaled blit (16x16 PNG -> 8x8 half-size)
        guiGraphics.pose().pushPose();
        // The pose is moved to the button's corner and scaled by half, so a 16 × 16 texture
        // blitted at 0, 0 fills the 8 × 8 button.
        guiGraphics.pose().translate(expandX, expandY, 0);
        guiGraphics.pose().scale(0.5f, 0.5f, 1.0f);
    ResourceLocation icon = Theme.icon(isExpanded ? "collapse" : "expand");
        try {
            guiGraphics.blit(icon, 0, 0, 0, 0, 16, 16, 16, 16);
        } catch (Throwable t) {
            // Fallback glyph
            guiGraphics.pose().popPose();
            // On failure the scaled pose is popped before drawing, so the fallback fills use
            // normal screen coordinates. The early return then skips the second popPose, keeping
            // pushes and pops paired.
            int iconColor = 0xFFFFFFFF;
            if (isExpanded) {
                guiGraphics.fill(expandX + 2, expandY + 4, expandX + 6, expandY + 5, iconColor); // minus (collapse)
            } else {
                guiGraphics.fill(expandX + 2, expandY + 4, expandX + 6, expandY + 5, iconColor); // horizontal bar
                guiGraphics.fill(expandX + 4, expandY + 2, expandX + 5, expandY + 6, iconColor); // vertical bar
            }
            return;
        }
        guiGraphics.pose().popPose();
    }
    
    private void drawFurnaceInterface(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        if (isExpanded) {
            // Expanded furnace interface
            drawExpandedInterface(guiGraphics, x, y, mouseX, mouseY);
        } else {
            // Collapsed furnace interface
            drawCollapsedInterface(guiGraphics, x, y, mouseX, mouseY);
        }
    }
    
    /**
     * The collapsed layout has no fuel slot; burning fuel appears instead as a thin bar, and only
     * while fuelBurnTime is positive.
     */
    private void drawCollapsedInterface(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        // Row 1: Input and Output like real furnace layout
        // Input slot (left) with smelting progress fill (left→right)
        drawInputSlotWithProgress(guiGraphics, x + COLLAPSED_INPUT_X, y + COLLAPSED_INPUT_Y);
        
        // Output slot (right) with border
        drawSlotBackground(guiGraphics, x + COLLAPSED_OUTPUT_X, y + COLLAPSED_OUTPUT_Y);
        
        // Render input item
        if (!inputItem.isEmpty()) {
            guiGraphics.renderItem(inputItem, x + COLLAPSED_INPUT_X, y + COLLAPSED_INPUT_Y);
            // Count text is drawn only for stacks above one, so single items show just their icon.
            if (inputItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, inputItem, x + COLLAPSED_INPUT_X, y + COLLAPSED_INPUT_Y);
            }
        }
        
        // Render output item
        if (!outputItem.isEmpty()) {
            guiGraphics.renderItem(outputItem, x + COLLAPSED_OUTPUT_X, y + COLLAPSED_OUTPUT_Y);
            if (outputItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, outputItem, x + COLLAPSED_OUTPUT_X, y + COLLAPSED_OUTPUT_Y);
            }
        }
        
        // Draw small fuel progress indicator instead of fuel slot
        if (fuelBurnTime > 0) {
            // The bar is 6 px wide and 2 px tall, filled by the remaining-burn fraction; for
            // example, 800 of 1600 ticks gives (int)(6 × 0.5) = 3 px of orange over the grey
            // background.
            float fuelPercent = (float) fuelBurnTime / maxFuelBurnTime;
            int indicatorX = x + 14;
            int indicatorY = y + 18;
            int indicatorWidth = 6;
            int fillWidth = (int) (indicatorWidth * fuelPercent);
            
            // Fuel indicator background (darker gray)
            guiGraphics.fill(indicatorX, indicatorY, indicatorX + indicatorWidth, indicatorY + 2, 0xFF666666);
            
            // Orange fuel progress (left to right)
            guiGraphics.fill(indicatorX, indicatorY, indicatorX + fillWidth, indicatorY + 2, 0xFFFF8C1A);
        }
    }
    
    /**
     * Slot backgrounds and fills are drawn before the items so icons appear over the progress
     * colours. The speed and efficiency badges go around the output slot.
     */
    private void drawExpandedInterface(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        // Row 1: Input with smelting progress
        drawInputSlotWithProgress(guiGraphics, x + EXPANDED_INPUT_X, y + EXPANDED_INPUT_Y);
        
        // Fuel slot with bottom-anchored fuel level
        drawFuelSlotWithIndicator(guiGraphics, x + EXPANDED_FUEL_X, y + EXPANDED_FUEL_Y);
        
        // Output slot
        drawSlotBackground(guiGraphics, x + EXPANDED_OUTPUT_X, y + EXPANDED_OUTPUT_Y);
        
        // Render items
        if (!inputItem.isEmpty()) {
            guiGraphics.renderItem(inputItem, x + EXPANDED_INPUT_X, y + EXPANDED_INPUT_Y);
            if (inputItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, inputItem, x + EXPANDED_INPUT_X, y + EXPANDED_INPUT_Y);
            }
        }
        if (!fuelItem.isEmpty()) {
            guiGraphics.renderItem(fuelItem, x + EXPANDED_FUEL_X, y + EXPANDED_FUEL_Y);
            if (fuelItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, fuelItem, x + EXPANDED_FUEL_X, y + EXPANDED_FUEL_Y);
            }
        }
        if (!outputItem.isEmpty()) {
            guiGraphics.renderItem(outputItem, x + EXPANDED_OUTPUT_X, y + EXPANDED_OUTPUT_Y);
            if (outputItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, outputItem, x + EXPANDED_OUTPUT_X, y + EXPANDED_OUTPUT_Y);
            }
        }

        // Render performance badges next to output slot (Tier I)
        drawPerfBadges(guiGraphics, x + EXPANDED_OUTPUT_X, y + EXPANDED_OUTPUT_Y);
    }
    
    /**
     * Fills an 18 × 18 border rectangle and then the 16 × 16 inside, leaving a one-pixel
     * theme-coloured ring.
     */
    private void drawSlotBackground(GuiGraphics guiGraphics, int x, int y) {
        // Draw slot border & fill (theme-aware)
        int slotBorder = Theme.slotBorder();
        int slotFill = Theme.slotFill();
        guiGraphics.fill(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1, slotBorder);
        guiGraphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, slotFill);
    }
    
    /**
     * Shows remaining fuel as an orange fill rising from the bottom of the slot. The slot fill is
     * drawn first and the orange part covers its lower section.
     */
    private void drawFuelSlotWithIndicator(GuiGraphics guiGraphics, int x, int y) {
        // Draw slot border (theme-aware)
        int slotBorder = Theme.slotBorder();
        guiGraphics.fill(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1, slotBorder);
        
    // Calculate fuel progress percentage (0.0 to 1.0)
        float fuelPercent = 0.0f;
        if (maxFuelBurnTime > 0) {
            fuelPercent = (float) fuelBurnTime / maxFuelBurnTime;
        }
        
        // Always draw slot background (theme-aware)
        int slotFill = Theme.slotFill();
        guiGraphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, slotFill);
        
        // Draw orange fill from bottom based on fuel progress (fuel diminishing)
        if (fuelPercent > 0.0f) {
            // Height is truncated. For example, 400 of 1600 remaining gives 0.25 × 16 = 4 px, so
            // the fill starts at y + 12 and covers the bottom four rows.
            int fillHeight = (int) (SLOT_SIZE * fuelPercent);
            int fillY = y + SLOT_SIZE - fillHeight; // Start from bottom
            int orangeColor = 0xFFFF8C1A; // Orange fuel color
            guiGraphics.fill(x, fillY, x + SLOT_SIZE, y + SLOT_SIZE, orangeColor);
        }
    }
    
    /**
     * Shows smelting progress as a green fill growing from the left of the input slot, measured
     * against maxSmeltingTime, which the refresh code keeps at least 1.
     */
    private void drawInputSlotWithProgress(GuiGraphics guiGraphics, int x, int y) {
        // Draw slot border (theme-aware)
        int slotBorder = Theme.slotBorder();
        guiGraphics.fill(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1, slotBorder);
        
    // Calculate smelting progress percentage (0.0 to 1.0)
        float progressPercent = 0.0f;
        if (maxSmeltingTime > 0) {
            progressPercent = (float) smeltingProgress / maxSmeltingTime;
        }
        
        // Always draw background slot (theme-aware)
        int slotFill = Theme.slotFill();
        guiGraphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, slotFill);
        
        // Draw green fill from the left based on progress
        if (progressPercent > 0.0f) {
            // The cast truncates, so 100 of 200 gives 8 px and 199 of 200 gives only 15 px; the
            // slot turns fully green only once progress reaches the maximum.
            int fillWidth = (int) (SLOT_SIZE * progressPercent);
            int greenColor = 0xFF32CD32; // Green progress color
            guiGraphics.fill(x, y, x + fillWidth, y + SLOT_SIZE, greenColor);
        }
    }

    /**
     * Draws small performance labels near the output slot: speed above, fuel efficiency below.
     */
    private void drawPerfBadges(GuiGraphics guiGraphics, int slotX, int slotY) {
        // Compute actual values as displayed on widget
        int speed = Math.max(0, 50 + speedBonusPct);
        // Shows base values plus upgrade bonuses: with no upgrades the labels read "%50" above and
        // "%25" below, and at level 6 they read "%150" and "%125". Math.max keeps them from going
        // negative.
        int fuel = Math.max(0, 25 + fuelBonusPct);

        // Place above and below the output slot, centered on slot
        int centerX = slotX + SLOT_SIZE / 2;
        int color = 0xFFC0C0C0;  // Light gray for subtle appearance

        // Speed above
        String top = "%" + speed;
        int topW = font.width(top);
        int topX = centerX - topW / 2;
        // The speed label sits one line height plus 2 px above the slot, centred on the slot's
        // horizontal middle.
        int topY = slotY - font.lineHeight - 2; // 2px margin
        guiGraphics.drawString(font, top, topX, topY, color, false);
        // These bounds let mouseClicked treat clicks on the label text as requests for the info
        // popup.
        topLabelX = topX; topLabelY = topY; topLabelW = topW; topLabelH = font.lineHeight;

        // Fuel efficiency below
        String bottom = "%" + fuel;
        int botW = font.width(bottom);
        int botX = centerX - botW / 2;
        int botY = slotY + SLOT_SIZE + 2; // 2px margin below slot
        guiGraphics.drawString(font, bottom, botX, botY, color, false);
        // The efficiency label sits 2 px below the slot, and its bounds are stored the same way
        // for click testing.
        bottomLabelX = botX; bottomLabelY = botY; bottomLabelW = botW; bottomLabelH = font.lineHeight;
    }
    
    /**
     * Chooses between the two Tier II layouts using only isExpanded.
     */
    private void drawTierTwoInterface(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        if (isExpanded) {
            drawTierTwoExpandedInterface(guiGraphics, x, y, mouseX, mouseY);
        } else {
            drawTierTwoCollapsedInterface(guiGraphics, x, y, mouseX, mouseY);
        }
    }
    
    /**
     * Draws the Tier II furnace block (input, fuel, output, badges), then the input and fuel
     * template rows, then the input source button. The number of template slots and their special
     * roles must match what mouseClicked and mouseScrolled compute, because those methods rebuild
     * the same positions on their own.
     */
    private void drawTierTwoExpandedInterface(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        // Left column: Input and Fuel slots like real furnace
        // Input slot with progress (smelting progress)
        drawInputSlotWithProgress(guiGraphics, x + TIER_II_FURNACE_INPUT_X, y + TIER_II_FURNACE_INPUT_Y);

        // Render input item
        if (!inputItem.isEmpty()) {
            guiGraphics.renderItem(inputItem, x + TIER_II_FURNACE_INPUT_X, y + TIER_II_FURNACE_INPUT_Y);
            if (inputItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, inputItem, x + TIER_II_FURNACE_INPUT_X, y + TIER_II_FURNACE_INPUT_Y);
            }
        }
        
    // Fuel slot with bottom-anchored fuel level
    drawFuelSlotWithIndicator(guiGraphics, x + TIER_II_FURNACE_FUEL_X, y + TIER_II_FURNACE_FUEL_Y);

        
        // Render fuel item
        if (!fuelItem.isEmpty()) {
            guiGraphics.renderItem(fuelItem, x + TIER_II_FURNACE_FUEL_X, y + TIER_II_FURNACE_FUEL_Y);
            if (fuelItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, fuelItem, x + TIER_II_FURNACE_FUEL_X, y + TIER_II_FURNACE_FUEL_Y);
            }
        }
        
        // Right side: Output slot
        drawSlotBackground(guiGraphics, x + TIER_II_FURNACE_OUTPUT_X, y + TIER_II_FURNACE_OUTPUT_Y);
        
        // Render output item
        if (!outputItem.isEmpty()) {
            guiGraphics.renderItem(outputItem, x + TIER_II_FURNACE_OUTPUT_X, y + TIER_II_FURNACE_OUTPUT_Y);
            if (outputItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, outputItem, x + TIER_II_FURNACE_OUTPUT_X, y + TIER_II_FURNACE_OUTPUT_Y);
            }
        }

        // Render performance badges next to output slot (Tier II)
        drawPerfBadges(guiGraphics, x + TIER_II_FURNACE_OUTPUT_X, y + TIER_II_FURNACE_OUTPUT_Y);
        
        // Row 2: Input templates (up to 8; last one is the tag recorder when all 8 are allowed)
        int allowed = 3;
        // Without a player three template slots are shown; otherwise WidgetDataHelper decides how
        // many are allowed.
        if (Minecraft.getInstance().player != null) {
            allowed = WidgetDataHelper.getAllowedTemplateSlots(Minecraft.getInstance().player);
        }
        // Clamped to 0..8 so the loops never go past the eight template entries. A value of 0
        // draws no template rows at all.
        allowed = Math.max(0, Math.min(8, allowed));
        for (int i = 0; i < allowed; i++) {
            int slotX = x + TIER_II_INPUT_TEMPLATES_START_X + (i * TIER_II_TEMPLATE_SPACING);
            int slotY = y + TIER_II_INPUT_TEMPLATES_Y;
            // special slot roles only when all 8 slots are allowed
            boolean tagUnlocked = allowed >= 8;
            // The last input slot becomes the tag recorder only when all eight are allowed, so it
            // is always index 7; with fewer slots every entry is an ordinary template.
            boolean isTagRecorder = tagUnlocked && i == allowed - 1; // last slot
            if (isTagRecorder) {
                // The input row passes controlsBelow = true, so its minus, mode and plus buttons
                // appear under the slot. The current ghost item is then drawn inside the recorder
                // slot.
                drawTagRecorderSlot(guiGraphics, slotX, slotY, cachedInputTagList.size(), cachedInputTagWhitelist, true, selectedInputGhostIdx);
                ItemStack ghost = WidgetDataHelper.getInputTagRecorderGhost(Minecraft.getInstance().player);
                if (!ghost.isEmpty()) {
                    guiGraphics.renderItem(ghost, slotX, slotY);
                }
            } else {
                drawTemplateSlotBackground(guiGraphics, slotX, slotY);
            }
            // Any stored template item for this index is drawn over the slot background. The size
            // check guards against a shorter list from WidgetDataHelper.
            if (i < inputTemplates.size() && !inputTemplates.get(i).isEmpty()) {
                ItemStack templateItem = inputTemplates.get(i);
                guiGraphics.renderItem(templateItem, slotX, slotY);
            }
        }
        
        // Row 3: Fuel templates (with 8 slots: 7th is liquid fuel, 8th is tag recorder)
        for (int i = 0; i < allowed; i++) {
            int slotX = x + TIER_II_FUEL_TEMPLATES_START_X + (i * TIER_II_TEMPLATE_SPACING);
            int slotY = y + TIER_II_FUEL_TEMPLATES_Y;
            boolean tagUnlocked = allowed >= 8;
            boolean isTagRecorder = tagUnlocked && i == allowed - 1;
            // With all eight slots allowed, index 6 of the fuel row becomes the liquid fuel tank
            // selector and index 7 the fuel tag recorder, whose controls go above the slot.
            boolean isLiquidFuelSlot = tagUnlocked && i == allowed - 2; // 7th slot: liquid fuel cycling
            if (isTagRecorder) {
                drawTagRecorderSlot(guiGraphics, slotX, slotY, cachedFuelTagList.size(), cachedFuelTagWhitelist, false, selectedFuelGhostIdx);
                ItemStack ghost = WidgetDataHelper.getFuelTagRecorderGhost(Minecraft.getInstance().player);
                if (!ghost.isEmpty()) {
                    guiGraphics.renderItem(ghost, slotX, slotY);
                }
            } else if (isLiquidFuelSlot) {
                drawLiquidFuelSlot(guiGraphics, slotX, slotY, mouseX, mouseY);
            } else {
                drawTemplateSlotBackground(guiGraphics, slotX, slotY);
            }
            // The liquid fuel slot never shows a template item, even if the fuel template list has
            // an entry at that index.
            if (!isLiquidFuelSlot && i < fuelTemplates.size() && !fuelTemplates.get(i).isEmpty()) {
                ItemStack templateItem = fuelTemplates.get(i);
                guiGraphics.renderItem(templateItem, slotX, slotY);
            }
        }
        
        // Input source toggle button (always visible)
        drawInputSourceButton(guiGraphics, x + TIER_II_INPUT_BUTTON_X, y + TIER_II_INPUT_BUTTON_Y, mouseX, mouseY);
    }
    
    private void drawTierTwoCollapsedInterface(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        // Collapsed layout: Input (left) and Output (right) - same as Tier I collapsed
        // Input slot (left) with smelting progress fill (left→right)
        drawInputSlotWithProgress(guiGraphics, x + TIER_II_COLLAPSED_INPUT_X, y + TIER_II_COLLAPSED_INPUT_Y);
        
        // Output slot (right) with border
        drawSlotBackground(guiGraphics, x + TIER_II_COLLAPSED_OUTPUT_X, y + TIER_II_COLLAPSED_OUTPUT_Y);
        
        // Render input item
        if (!inputItem.isEmpty()) {
            guiGraphics.renderItem(inputItem, x + TIER_II_COLLAPSED_INPUT_X, y + TIER_II_COLLAPSED_INPUT_Y);
            if (inputItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, inputItem, x + TIER_II_COLLAPSED_INPUT_X, y + TIER_II_COLLAPSED_INPUT_Y);
            }
        }
        
        // Render output item
        if (!outputItem.isEmpty()) {
            guiGraphics.renderItem(outputItem, x + TIER_II_COLLAPSED_OUTPUT_X, y + TIER_II_COLLAPSED_OUTPUT_Y);
            if (outputItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, outputItem, x + TIER_II_COLLAPSED_OUTPUT_X, y + TIER_II_COLLAPSED_OUTPUT_Y);
            }
        }
        
        // Draw small fuel progress indicator instead of fuel slot
        if (fuelBurnTime > 0) {
            float fuelPercent = (float) fuelBurnTime / maxFuelBurnTime;
            int indicatorX = x + 14;
            int indicatorY = y + 18;
            int indicatorWidth = 6;
            int fillWidth = (int) (indicatorWidth * fuelPercent);
            
            // Fuel indicator background (darker gray)
            guiGraphics.fill(indicatorX, indicatorY, indicatorX + indicatorWidth, indicatorY + 2, 0xFF666666);
            
            // Orange fuel progress (left to right)
            guiGraphics.fill(indicatorX, indicatorY, indicatorX + fillWidth, indicatorY + 2, 0xFFFF8C1A);
        }
    }
    
    /**
     * Shows the input source mode: green with two connected blocks when pulling from both sources,
     * grey with a single block when pulling from the backpack only. Hovering lightens the fill and
     * turns the border white.
     */
    private void drawInputSourceButton(GuiGraphics guiGraphics, int buttonX, int buttonY, int mouseX, int mouseY) {
        boolean hovered = mouseX >= buttonX && mouseX <= buttonX + TIER_II_INPUT_BUTTON_SIZE && 
                         mouseY >= buttonY && mouseY <= buttonY + TIER_II_INPUT_BUTTON_SIZE;
        
        // Button background color based on state
        int backgroundColor;
        if (inputFromBoth) {
            // Pulling from both sources (green theme)
            backgroundColor = hovered ? 0xFF77AA77 : 0xFF55AA55;
        } else {
            // Pulling from only backpack (gray theme)
            backgroundColor = hovered ? 0xFF777777 : 0xFF555555;
        }
        
        // Draw button background
        guiGraphics.fill(buttonX, buttonY, buttonX + TIER_II_INPUT_BUTTON_SIZE, buttonY + TIER_II_INPUT_BUTTON_SIZE, backgroundColor);
        
        // Draw button border
        int borderColor = hovered ? 0xFFFFFFFF : 0xFF000000;
        // The border rectangle is filled after the first background fill and covers it. The
        // background is then drawn again inside, leaving a one-pixel ring.
        guiGraphics.fill(buttonX - 1, buttonY - 1, buttonX + TIER_II_INPUT_BUTTON_SIZE + 1, buttonY + TIER_II_INPUT_BUTTON_SIZE + 1, borderColor);
        guiGraphics.fill(buttonX, buttonY, buttonX + TIER_II_INPUT_BUTTON_SIZE, buttonY + TIER_II_INPUT_BUTTON_SIZE, backgroundColor);
        
    // Icon based on current mode
        if (inputFromBoth) {
            // "Both" mode icon
            guiGraphics.fill(buttonX + 3, buttonY + 3, buttonX + 6, buttonY + 6, 0xFFFFFFFF);  // top-left block
            guiGraphics.fill(buttonX + 10, buttonY + 10, buttonX + 13, buttonY + 13, 0xFFFFFFFF);  // bottom-right block
            guiGraphics.fill(buttonX + 7, buttonY + 4, buttonX + 9, buttonY + 5, 0xFFFFFFFF);  // connecting line
            guiGraphics.fill(buttonX + 7, buttonY + 11, buttonX + 9, buttonY + 12, 0xFFFFFFFF);  // connecting line
        } else {
            // "Backpack only" mode icon
            guiGraphics.fill(buttonX + 3, buttonY + 6, buttonX + 6, buttonY + 9, 0xFFFFFFFF);  // block
            guiGraphics.fill(buttonX + 7, buttonY + 7, buttonX + 10, buttonY + 8, 0xFFFFFFFF);  // horizontal line
        }
        // No tooltip is drawn for this button
        if (hovered) {
            String s = inputFromBoth ? "Pull from both" : "Pull from backpack only";
        }
    }
    
    /**
     * Template slots use a fixed blue border and dark fill rather than theme colours, so they
     * stand apart from the real furnace slots.
     */
    private void drawTemplateSlotBackground(GuiGraphics guiGraphics, int x, int y) {
        // Template slot border and fill
        guiGraphics.fill(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1, 0xFF6A9BD1);
        guiGraphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xFF2A4A5A);
    }

    /**
     * Draws a purple recorder slot and a row of three 6 px buttons, minus, mode and plus, centred
     * on the slot, and shows the matching tooltip when the pointer is over one. For the last input
     * slot at x 130: centre 138, total width 3 × 6 + 2 × 2 = 22, start 127, so the buttons span
     * 127..133, 135..141 and 143..149.
     */
    private void drawTagRecorderSlot(GuiGraphics guiGraphics, int x, int y, int tagCount, boolean whitelist, boolean controlsBelow, int selectedIndex) {
        // Special background and border to stand out
        guiGraphics.fill(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1, TAG_BORDER_COLOR);
        guiGraphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, TAG_BG_COLOR);
        // Controls: [-] [whitelist/blacklist toggle] [+]
        int cx = x + (SLOT_SIZE / 2);
        // Controls sit 2 px below the slot (y + 18) for the input row, or 8 px above it (y − 8)
        // for the fuel row. handleTagRecorderClick and mouseScrolled use the same formula.
        int cy = controlsBelow ? (y + SLOT_SIZE + 2) : (y - MINI_BTN - 2);
        int btn = MINI_BTN;
        int spacing = 2;
        int totalW = btn*3 + spacing*2;
        int startX = cx - totalW/2;
        // [-]
        int minusX = startX;
        guiGraphics.fill(minusX, cy, minusX + btn, cy + btn, 0xFF4A2B4A);
        guiGraphics.fill(minusX + 1, cy + 3, minusX + btn - 1, cy + 3 + 1, 0xFFFFFFFF);
        // Mode toggle with background colored by state
        int midX = minusX + btn + spacing;
        // The mode button is green for whitelist and red for blacklist, with a different white
        // glyph for each.
        int wlBg = whitelist ? 0xFF2D7A46 : 0xFF7A2D2D;
        guiGraphics.fill(midX, cy, midX + btn, cy + btn, wlBg);
        int white = 0xFFFFFFFF;
        if (whitelist) {
            // left and right bars with a joining bar near the top
            guiGraphics.fill(midX + 1, cy + 1, midX + 2, cy + btn - 1, white);
            guiGraphics.fill(midX + btn - 2, cy + 1, midX + btn - 1, cy + btn - 1, white);
            guiGraphics.fill(midX + 2, cy + 2, midX + btn - 2, cy + 3, white);
        } else {
            // top and bottom bars
            guiGraphics.fill(midX + 1, cy + 1, midX + btn - 1, cy + 2, white);
            guiGraphics.fill(midX + 1, cy + btn - 2, midX + btn - 1, cy + btn - 1, white);
            // vertical bar left and right
            guiGraphics.fill(midX + 1, cy + 1, midX + 1 + 1, cy + btn - 1, white);
            guiGraphics.fill(midX + btn - 2, cy + 2, midX + btn - 1, cy + btn - 2, white);
        }
        // [+]
        int plusX = midX + btn + spacing;
        guiGraphics.fill(plusX, cy, plusX + btn, cy + btn, 0xFF4A2B4A);
        guiGraphics.fill(plusX + 1, cy + btn/2, plusX + btn - 1, cy + btn/2 + 1, 0xFFFFFFFF);
        guiGraphics.fill(plusX + btn/2, cy + 1, plusX + btn/2 + 1, cy + btn - 1, 0xFFFFFFFF);
        // Tooltips on hover (custom tooltip like tag puller)
        int mouseX = (int)(Minecraft.getInstance().mouseHandler.xpos() == 0 ? -1 : Minecraft.getInstance().mouseHandler.xpos() / Minecraft.getInstance().getWindow().getGuiScale());
        int mouseY = (int)(Minecraft.getInstance().mouseHandler.ypos() == 0 ? -1 : Minecraft.getInstance().mouseHandler.ypos() / Minecraft.getInstance().getWindow().getGuiScale());
        // The controlsBelow flag is passed as the row selector, so the input row (controls below)
        // shows input lists and the fuel row shows fuel lists.
        if (mouseX >= minusX && mouseX <= minusX + btn && mouseY >= cy && mouseY <= cy + btn) {
            showTagTooltip(guiGraphics, mouseX, mouseY, false, controlsBelow);
        } else if (mouseX >= midX && mouseX <= midX + btn && mouseY >= cy && mouseY <= cy + btn) {
            showWhitelistTooltip(guiGraphics, mouseX, mouseY, whitelist);
        } else if (mouseX >= plusX && mouseX <= plusX + btn && mouseY >= cy && mouseY <= cy + btn) {
            showTagTooltip(guiGraphics, mouseX, mouseY, true, controlsBelow);
        }
    }

    /**
     * Builds a list tooltip for the plus or minus button. Plus lists the ghost item's tags and
     * marks those already in the filter with "(added)" in green; minus lists the active filter
     * tags. The entry at the current selection index is prefixed with "> ".
     */
    private void showTagTooltip(GuiGraphics g, int mx, int my, boolean isPlus, boolean inputSlot) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        boolean inputTag = inputSlot; // this is popup for slot row we are over
        List<ResourceLocation> active = List.of();
        List<ResourceLocation> list;
        String title;
        if (isPlus) {
            // Show tags to add from the ghost item (only if ghost present)
            ItemStack ghost = inputTag ? WidgetDataHelper.getInputTagRecorderGhost(mc.player)
                    : WidgetDataHelper.getFuelTagRecorderGhost(mc.player);
            // With no ghost item the plus list is empty, and the method returns below without
            // drawing anything.
            List<ResourceLocation> keys;
            if (ghost.isEmpty()) {
                keys = List.of();
            } else {
                keys = getItemTagKeys(ghost);
            }
            list = keys;
            title = Component.translatable("nomadsshell.furnace.tag_puller").getString() + ": Add tag";
            // active tags for "added" marker while adding
            active = inputTag ? cachedInputTagList : cachedFuelTagList;
        } else {
            // Show active tags to remove
            list = inputTag ? cachedInputTagList : cachedFuelTagList;
            title = Component.translatable("nomadsshell.furnace.tag_puller").getString() + ": Remove tag";
        }
        // Nothing to show means no tooltip, for example when minus is hovered with an empty
        // filter.
        if (list.isEmpty()) return;
        // Plus uses the ghost selection index and minus uses the remove index. mouseScrolled moves
        // both within range, so the marker follows the scroll wheel.
        int sel = isPlus ? (inputTag ? selectedInputGhostIdx : selectedFuelGhostIdx)
                         : (inputTag ? selectedInputRemoveIdx : selectedFuelRemoveIdx);
        // Build text
        int max = Math.min(8, list.size());
        // At most eight tags are listed below the title line; longer lists are cut off in the
        // tooltip, although scrolling can still select the hidden entries.
        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        lines.add(title); colors.add(0xFFFFFFFF);
        for (int i = 0; i < max; i++) {
            ResourceLocation rl = list.get(i);
            String name = rl.toString();
            // For plus mode, check if already added
            boolean already = isPlus && active.contains(rl);
            // For example, a selected tag already in the filter produces "> " + the tag id + "
            // (added)", drawn in green, while unselected entries get two leading spaces so the
            // names line up.
            String label = (i == sel ? "> " : "  ") + name + (already ? " (added)" : "");
            lines.add(label);
            colors.add(already ? 0xFF55FF55 : 0xFFFFFFFF);
        }
        int pad = 4;
        int w = 0;
        for (String s : lines) w = Math.max(w, font.width(s));
        // Each line takes lineHeight + 1 px. With the game's 9 px font, a title plus three tags
        // gives 4 × 10 + 8 = 48 px of panel height.
        int h = lines.size() * (font.lineHeight + 1) + pad * 2;
        int tw = w + pad * 2;
        int tx = mx + 8;
        int ty = my + 8;
        // Clamp within screen
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        // If the panel would cross the right or bottom edge of the GUI, it moves to the left of or
        // above the cursor instead.
        if (tx + tw > screenW) tx = mx - tw - 8;
        if (ty + h > screenH) ty = my - h - 8;
        // Draw panel
        g.fill(tx + 2, ty + 2, tx + tw + 2, ty + h + 2, 0x77000000);
        g.fill(tx, ty, tx + tw, ty + h, 0xCC1F1F1F);
        g.fill(tx - 1, ty - 1, tx + tw + 1, ty, 0xFFFFFFFF);
        g.fill(tx - 1, ty + h, tx + tw + 1, ty + h + 1, 0xFFFFFFFF);
        g.fill(tx - 1, ty, tx, ty + h, 0xFFFFFFFF);
        g.fill(tx + tw, ty, tx + tw + 1, ty + h, 0xFFFFFFFF);
        // Text
        int y = ty + pad;
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i);
            int col = colors.get(Math.min(i, colors.size()-1));
            g.drawString(font, s, tx + pad, y, col, false);
            y += font.lineHeight + 1;
        }
    }

    /**
     * A two-line tooltip for the mode button: the tag puller title, then the current mode in green
     * for whitelist or red for blacklist. It flips at screen edges the same way as showTagTooltip.
     */
    private void showWhitelistTooltip(GuiGraphics g, int mx, int my, boolean whitelist) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        String title = Component.translatable("nomadsshell.furnace.tag_puller").getString();
        String mode = whitelist ? Component.translatable("nomadsshell.ui.mode_whitelist").getString() : Component.translatable("nomadsshell.ui.mode_blacklist").getString();
        int pad = 4;
        int w = Math.max(font.width(title), font.width(mode));
        int h = (font.lineHeight + 1) * 2 + pad * 2;
        int tw = w + pad * 2;
        int tx = mx + 8;
        int ty = my + 8;
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        if (tx + tw > screenW) tx = mx - tw - 8;
        if (ty + h > screenH) ty = my - h - 8;
        // panel
        g.fill(tx + 2, ty + 2, tx + tw + 2, ty + h + 2, 0x77000000);
        g.fill(tx, ty, tx + tw, ty + h, 0xCC1F1F1F);
        g.fill(tx - 1, ty - 1, tx + tw + 1, ty, 0xFFFFFFFF);
        g.fill(tx - 1, ty + h, tx + tw + 1, ty + h + 1, 0xFFFFFFFF);
        g.fill(tx - 1, ty, tx, ty + h, 0xFFFFFFFF);
        g.fill(tx + tw, ty, tx + tw + 1, ty + h, 0xFFFFFFFF);
        // text
        int y = ty + pad;
        g.drawString(font, title, tx + pad, y, 0xFFFFFFFF, false); y += font.lineHeight + 1;
        g.drawString(font, mode, tx + pad, y, whitelist ? 0xFF55FF55 : 0xFFFF5555, false);
    }

    /**
     * Handles a click on one tag recorder, checking minus, mode, plus and then the slot itself.
     * Filter changes edit the local cache, set waitingForServerSync and send the complete list
     * with the mode. Ghost changes are written straight through WidgetDataHelper and sent
     * separately. Only left clicks act on the three buttons.
     */
    private void handleTagRecorderClick(boolean inputSlot, int slotX, int slotY, double mouseX, double mouseY, int button) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        int cx = slotX + (SLOT_SIZE / 2);
        // The button geometry here must stay identical to drawTagRecorderSlot, or clicks would
        // land on different buttons than the ones drawn.
        boolean controlsBelow = inputSlot; // input row has controls below, fuel row above
        int cy = controlsBelow ? (slotY + SLOT_SIZE + 2) : (slotY - MINI_BTN - 2);
        int btn = MINI_BTN;
        int spacing = 2;
        int totalW = btn*3 + spacing*2;
        int startX = cx - totalW/2;
        int minusX = startX;
        int wlX = startX + btn + spacing;
        int plusX = wlX + btn + spacing;
        boolean overMinus = mouseX >= minusX && mouseX <= minusX + btn && mouseY >= cy && mouseY <= cy + btn;
        boolean overWl = mouseX >= wlX && mouseX <= wlX + btn && mouseY >= cy && mouseY <= cy + btn;
        boolean overPlus = mouseX >= plusX && mouseX <= plusX + btn && mouseY >= cy && mouseY <= cy + btn;
        if (overMinus && button == 0) {
            // Remove selected tag from active list
            List<ResourceLocation> cachedTags = inputSlot ? cachedInputTagList : cachedFuelTagList;
            if (!cachedTags.isEmpty()) {
                int idx = inputSlot ? selectedInputRemoveIdx : selectedFuelRemoveIdx;
                if (idx >= 0 && idx < cachedTags.size()) {
                    // The tag is removed from a copy that then replaces the cache. The remove
                    // selection is then clamped: removing index 2 from three tags leaves two, and
                    // min(2, 1) = 1. An emptied list gives max(0, −1) = 0.
                    List<ResourceLocation> tags = new ArrayList<>(cachedTags);
                    tags.remove(idx);
                    if (inputSlot) cachedInputTagList = tags; else cachedFuelTagList = tags;
                    // Setting the flag makes refreshFromshell keep this local list until the
                    // server reports the same one.
                    waitingForServerSync = true;
                    boolean whitelist = inputSlot ? cachedInputTagWhitelist : cachedFuelTagWhitelist;
                    // The packet carries the full new list and the current mode, not a change, so
                    // the server can replace its filter outright.
                    PacketDistributor.sendToServer(new UpdateFurnaceTagFilterPacket(
                            inputSlot ? UpdateFurnaceTagFilterPacket.Slot.INPUT : UpdateFurnaceTagFilterPacket.Slot.FUEL,
                            tags, whitelist));
                    // clamp selection
                    if (inputSlot) selectedInputRemoveIdx = Math.max(0, Math.min(selectedInputRemoveIdx, tags.size()-1));
                    else selectedFuelRemoveIdx = Math.max(0, Math.min(selectedFuelRemoveIdx, tags.size()-1));
                }
            }
        } else if (overWl && button == 0) {
            // Toggle whitelist mode locally and send
            if (inputSlot) cachedInputTagWhitelist = !cachedInputTagWhitelist; else cachedFuelTagWhitelist = !cachedFuelTagWhitelist;
            // Toggling the mode resends the unchanged tag list with the new flag, and waits for
            // the server the same way.
            waitingForServerSync = true;
            List<ResourceLocation> tags = inputSlot ? cachedInputTagList : cachedFuelTagList;
            boolean whitelist = inputSlot ? cachedInputTagWhitelist : cachedFuelTagWhitelist;
            PacketDistributor.sendToServer(new UpdateFurnaceTagFilterPacket(
                    inputSlot ? UpdateFurnaceTagFilterPacket.Slot.INPUT : UpdateFurnaceTagFilterPacket.Slot.FUEL,
                    tags, whitelist));
        } else if (overPlus && button == 0) {
            // Add the selected tag of the ghost item to the list
            ItemStack ghost = inputSlot ? WidgetDataHelper.getInputTagRecorderGhost(mc.player)
                    : WidgetDataHelper.getFuelTagRecorderGhost(mc.player);
            if (!ghost.isEmpty()) {
                List<ResourceLocation> keys = getItemTagKeys(ghost);
                if (!keys.isEmpty()) {
                    int idx = inputSlot ? selectedInputGhostIdx : selectedFuelGhostIdx;
                    // floorMod wraps the stored index into range, so an index of 5 with three tags
                    // selects tag 2, and −1 also selects tag 2.
                    ResourceLocation sel = keys.get(Math.floorMod(idx, keys.size()));
                    List<ResourceLocation> cachedTags = inputSlot ? cachedInputTagList : cachedFuelTagList;
                    // Adding a tag already in the filter does nothing: no packet is sent and the
                    // selection does not move.
                    if (!cachedTags.contains(sel)) {
                        List<ResourceLocation> tags = new ArrayList<>(cachedTags);
                        tags.add(sel);
                        if (inputSlot) cachedInputTagList = tags; else cachedFuelTagList = tags;
                        waitingForServerSync = true;
                        boolean whitelist = inputSlot ? cachedInputTagWhitelist : cachedFuelTagWhitelist;
                        PacketDistributor.sendToServer(new UpdateFurnaceTagFilterPacket(
                                inputSlot ? UpdateFurnaceTagFilterPacket.Slot.INPUT : UpdateFurnaceTagFilterPacket.Slot.FUEL,
                                tags, whitelist));
                        // set remove selection to newly added
                        if (inputSlot) selectedInputRemoveIdx = tags.size() - 1; else selectedFuelRemoveIdx = tags.size() - 1;
                    }
                }
            }
        } else {
            // Clicks on the recorder slot itself
            boolean overSlot = mouseX >= slotX && mouseX <= slotX + SLOT_SIZE && mouseY >= slotY && mouseY <= slotY + SLOT_SIZE;
            // A click outside both the controls and the slot does nothing, though mouseClicked
            // only calls this after checking one of them was hit.
            if (!overSlot) return;
            if (button == 0) {
                // Left click: copy carried item to ghost
                ItemStack carried = mc.player.containerMenu.getCarried();
                // The carried stack is copied, never taken, both for the local ghost and for the
                // packet. The ghost is read straight from WidgetDataHelper when drawn, so no sync
                // flag is needed.
                if (!carried.isEmpty()) {
                    if (inputSlot) {
                        WidgetDataHelper.setInputTagRecorderGhost(mc.player, carried.copy());
                        PacketDistributor.sendToServer(new UpdateFurnaceTagRecorderGhostPacket(
                                UpdateFurnaceTagRecorderGhostPacket.Slot.INPUT, carried.copy()));
                    } else {
                        WidgetDataHelper.setFuelTagRecorderGhost(mc.player, carried.copy());
                        PacketDistributor.sendToServer(new UpdateFurnaceTagRecorderGhostPacket(
                                UpdateFurnaceTagRecorderGhostPacket.Slot.FUEL, carried.copy()));
                    }
                    // reset selection index
                    List<ResourceLocation> keys = getItemTagKeys(carried);
                    // The ghost selection resets to the first tag because the old index referred
                    // to the previous item's tag list.
                    if (inputSlot) selectedInputGhostIdx = 0; else selectedFuelGhostIdx = 0;
                }
            } else if (button == 1) {
                // Right click: clear ghost
                if (inputSlot) {
                    // A right click clears the ghost locally and on the server by sending an empty
                    // stack.
                    WidgetDataHelper.setInputTagRecorderGhost(mc.player, ItemStack.EMPTY);
                    PacketDistributor.sendToServer(new UpdateFurnaceTagRecorderGhostPacket(
                            UpdateFurnaceTagRecorderGhostPacket.Slot.INPUT, ItemStack.EMPTY));
                } else {
                    WidgetDataHelper.setFuelTagRecorderGhost(mc.player, ItemStack.EMPTY);
                    PacketDistributor.sendToServer(new UpdateFurnaceTagRecorderGhostPacket(
                            UpdateFurnaceTagRecorderGhostPacket.Slot.FUEL, ItemStack.EMPTY));
                }
            } else if (button == 2) {
                // Middle click: toggle whitelist
                if (inputSlot) cachedInputTagWhitelist = !cachedInputTagWhitelist; else cachedFuelTagWhitelist = !cachedFuelTagWhitelist;
                // A middle click on the slot toggles the mode exactly like the mode button: local
                // flip, sync flag, full list sent.
                waitingForServerSync = true;
                List<ResourceLocation> tags = inputSlot ? cachedInputTagList : cachedFuelTagList;
                boolean whitelist = inputSlot ? cachedInputTagWhitelist : cachedFuelTagWhitelist;
                PacketDistributor.sendToServer(new UpdateFurnaceTagFilterPacket(
                        inputSlot ? UpdateFurnaceTagFilterPacket.Slot.INPUT : UpdateFurnaceTagFilterPacket.Slot.FUEL,
                        tags, whitelist));
            }
        }
    }

    /**
     * Collects the id of every tag the item's registry entry belongs to, in the order its holder
     * reports them. The plus tooltip, scrolling and adding all call this and index into the
     * result, so they rely on that order staying the same. Any failure returns whatever had been
     * collected so far, possibly an empty list.
     */
    private List<ResourceLocation> getItemTagKeys(ItemStack stack) {
        List<ResourceLocation> list = new ArrayList<>();
        try {
            Holder<Item> holder = BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem());
            holder.tags().forEach(tagKey -> list.add(tagKey.location()));
        } catch (Throwable ignored) {}
        return list;
    }
    
    /**
     * Per-tick update: while idle it only sets logoMode and returns. Otherwise it refreshes data,
     * derives isSmelting and counts down the info popup. renderMainContent recomputes logoMode
     * each frame using the image-mode setting.
     */
    public void tick() {
        // Only tick if widget is unlocked
    if (!isUnlocked()) {
            return;
        }
        
        // Idle timeout check and logo mode activation
        if (OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.FURNACE)) {
            // Set regardless of the image-mode setting; the next frame replaces it with the value
            // that does check the setting.
            logoMode = true;
            // While idle, refreshes and the popup countdown pause, so a popup left open resumes
            // counting once the widget wakes.
            return; // skip updates while idle
        } else {
            logoMode = false;
        }

    // Refresh data from shell
    refreshFromshell();
        
        // Update smelting state
        isSmelting = smeltingProgress > 0 && fuelBurnTime > 0;

        // Tick info popup timer
        if (infoPopupTimer > 0) {
            // The text is cleared on the tick the timer reaches zero; renderMainContent also
            // checks the timer, so either condition hides the popup.
            infoPopupTimer--;
            if (infoPopupTimer == 0) {
                infoPopupText = null;
            }
        }
    }
    
    /**
     * Resolves a click in priority order: context menu, bounds check, enable/pin/expand buttons,
     * title-bar drag, badge labels, template and tag rows, main slots, then the input source
     * button. Any click inside the bounds is consumed even when nothing reacts. The sizes and
     * positions here must match what the render methods drew.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // If not unlocked, allow only base LockableWidget handling (titlebar drag/context)
        if (!isUnlocked()) {
            boolean handled = super.mouseClicked(mouseX, mouseY, button);
            if (handled) return true;
            int x = getX();
            int y = getY();
            int currentWidth = isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH;
            int currentHeight = isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT;
            if (mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight) {
                return true; // block interactions when locked
            }
            return false;
        }
        
        int x = getX();
        int y = getY();
        
        // Get tier from shell
        Minecraft mc = Minecraft.getInstance();
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
        if (mc.player != null) {
            ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
            currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
        }
        
        // Determine idle status once per interaction
        boolean idle = OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.FURNACE);

        // Use current width based on tier
        int currentWidth = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ?
                        (isExpanded ? TIER_II_EXPANDED_WIDTH : COLLAPSED_WIDTH) :
                        (isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH);
        int currentHeight = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ?
                        (isExpanded ? TIER_II_EXPANDED_HEIGHT : COLLAPSED_HEIGHT) :
                        (isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT);
        
        // Handle right-click context menu
        if (button == 1) { // Right click
            // Right clicks only open the context menu on the title bar, placing it at the cursor;
            // elsewhere they fall through to the slot handling.
            int titleBarHeight = TITLE_BAR_HEIGHT;
            if (mouseX >= x && mouseX <= x + currentWidth &&
                mouseY >= y && mouseY <= y + titleBarHeight) {
                showContextMenu = true;
                contextMenuX = (int)mouseX;
                contextMenuY = (int)mouseY;
                return true;
            }
        }
        
        // Handle context menu clicks
        if (button == 0 && showContextMenu) {
            // With the menu open, a left click goes to the base class menu handler first. If the
            // handler doesn't take it, the menu closes and the click carries on as usual.
            if (handleContextMenuClick(mouseX, mouseY)) {
                return true;
            }
            // Close context menu if clicked elsewhere
            showContextMenu = false;
        }
        
        // Check if click is within widget bounds
    if (mouseX < x || mouseX > x + currentWidth || mouseY < y || mouseY > y + currentHeight) {
            // Edges count as inside, so the hit area is one pixel wider and taller than the drawn
            // panel.
            return false; // Outside widget bounds
        }
        
        // Wake the widget if idle
        if (idle) {
            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.FURNACE);
        }
        
        // Record interaction
        OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.FURNACE);
        
        // Check control buttons first (overlay buttons have priority)
        
        // Furnace enable/disable button
        int requiredWidthForThreeButtons = 30; // Minimum width for 3 buttons
        // All widths used here (44, 48, 150) reach 30, so the three-button layout applies: for a
        // 44 px widget the enable button spans x + 14..22, expand x + 24..32 and pin x + 34..42.
        int furnaceY = y + 2;
        int furnaceX;
        if (currentWidth >= requiredWidthForThreeButtons) {
            // 3 buttons layout
            furnaceX = x + currentWidth - 24 - 6; // left of expand button
        } else {
            // 2 buttons layout - furnace button takes expand button position
            furnaceX = x + currentWidth - 16 - 4;
        }
        
    // The enable button only flips a config flag and saves it; renderControlButtons shows the new
    // colour on the next frame.
    if (mouseX >= furnaceX && mouseX <= furnaceX + 8 && mouseY >= furnaceY && mouseY <= furnaceY + 8) {
            boolean currentState = OverlayConfig.FURNACE_ENABLED.get();
            OverlayConfig.FURNACE_ENABLED.set(!currentState);
            try {
                OverlayConfig.SPEC.save();
            } catch (Exception e) {
                // Silently handle config save errors
            }
            return true;
        }
        
        int pinX = x + currentWidth - 8 - 2;
        int pinY = y + 2;
        if (mouseX >= pinX && mouseX <= pinX + 8 && mouseY >= pinY && mouseY <= pinY + 8) {
            // Toggle pin button
            togglePin();
            return true;
        }
        
        // Expand/collapse button (only if width allows)
        if (currentWidth >= requiredWidthForThreeButtons) {
            int expandX = x + currentWidth - 8 - 2 - 8 - 2;
            int expandY = y + 2;
            if (mouseX >= expandX && mouseX <= expandX + 8 && mouseY >= expandY && mouseY <= expandY + 8) {
                toggleExpand();
                return true;
            }
        }
        
        // Handle dragging from title bar (avoid button areas)
        int buttonAreaWidth = currentWidth >= requiredWidthForThreeButtons ? 30 : 20; // Small area for buttons
        // Drag starts only from the title bar left of the 30 px button strip, for example x..x +
        // 14 on a 44 px widget. The buttons are checked first, so the overlap at the boundary goes
        // to the button.
        if (mouseX >= x && mouseX <= x + currentWidth - buttonAreaWidth && 
            mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && button == 0) {
            startDragging((int)mouseX, (int)mouseY);
            return true;
        }
        
    // Check slot clicks based on tier
        int contentY = y + TITLE_BAR_HEIGHT;
    if (currentTier == WidgetUnlockSystem.WidgetTier.TIER_II) {
            // Tier II slot clicks
            if (isExpanded) {
                // Check performance label clicks (top/bottom) for Tier II
                if (isPointIn(topLabelX, topLabelY, topLabelW, topLabelH, mouseX, mouseY) ||
                    isPointIn(bottomLabelX, bottomLabelY, bottomLabelW, bottomLabelH, mouseX, mouseY)) {
                    // A click on either badge opens the info popup; the top label means speed and
                    // the bottom means fuel efficiency.
                    showInfoPopup(mouseX, mouseY, isPointIn(topLabelX, topLabelY, topLabelW, topLabelH, mouseX, mouseY));
                    return true;
                }
                // Expanded Tier II slot clicks
                // Determine allowed templates dynamically (tag at last slot, liquid fuel at 7th slot)
                int allowed = 3;
                // The slot count is recomputed the same way as in drawTierTwoExpandedInterface so
                // the clickable slots match the drawn ones.
                if (Minecraft.getInstance().player != null) {
                    allowed = WidgetDataHelper.getAllowedTemplateSlots(Minecraft.getInstance().player);
                }
                allowed = Math.max(0, Math.min(8, allowed));
                // Input row: tag recorder at the last slot, templates elsewhere
                for (int i = 0; i < allowed; i++) {
                    int slotX = x + TIER_II_INPUT_TEMPLATES_START_X + (i * TIER_II_TEMPLATE_SPACING);
                    int slotY = contentY + TIER_II_INPUT_TEMPLATES_Y;
                    boolean tagUnlocked = allowed >= 8;
                    // The tag recorder's clickable area covers the slot and its three controls
                    // below it; a hit on any of them goes to handleTagRecorderClick.
                    if (tagUnlocked && i == allowed - 1) {
                        // whole tag slot range: slot + controls row
                        int cx = slotX + (SLOT_SIZE / 2);
                        boolean controlsBelow = true;
                        int cy = controlsBelow ? (slotY + SLOT_SIZE + 2) : (slotY - MINI_BTN - 2);
                        int btn = MINI_BTN; int spacing = 2; int totalW = btn*3 + spacing*2; int startX = cx - totalW/2;
                        int minusX = startX; int wlX = startX + btn + spacing; int plusX = wlX + btn + spacing;
                        boolean overSlot = isMouseOverSlot(mouseX, mouseY, slotX, slotY);
                        boolean overMinus = mouseX >= minusX && mouseX <= minusX + btn && mouseY >= cy && mouseY <= cy + btn;
                        boolean overWl = mouseX >= wlX && mouseX <= wlX + btn && mouseY >= cy && mouseY <= cy + btn;
                        boolean overPlus = mouseX >= plusX && mouseX <= plusX + btn && mouseY >= cy && mouseY <= cy + btn;
                        if (overSlot || overMinus || overWl || overPlus) {
                            handleTagRecorderClick(true, slotX, slotY, mouseX, mouseY, button);
                            return true;
                        }
                    } else {
                        if (isMouseOverSlot(mouseX, mouseY, slotX, slotY)) {
                            // Ordinary input template slots pass their index, so slot i here edits
                            // inputTemplates entry i.
                            handleTemplateSlotClick(FurnaceTemplateSlotPacket.SlotType.INPUT, i, button);
                            return true;
                        }
                    }
                }
                // Fuel row: check tag recorder or liquid fuel (7th=>index allowed-2)
                for (int i = 0; i < allowed; i++) {
                    int slotX = x + TIER_II_FUEL_TEMPLATES_START_X + (i * TIER_II_TEMPLATE_SPACING);
                    int slotY = contentY + TIER_II_FUEL_TEMPLATES_Y;
                    boolean tagUnlocked = allowed >= 8;
                    // Index 6 in a full eight-slot row is the liquid fuel selector; its handler
                    // reports whether the click landed on it.
                    boolean isLiquidFuelSlot = tagUnlocked && i == allowed - 2; // 7th when providing 8 slots
                    if (tagUnlocked && i == allowed - 1) {
                        int cx = slotX + (SLOT_SIZE / 2);
                        boolean controlsBelow = false;
                        int cy = controlsBelow ? (slotY + SLOT_SIZE + 2) : (slotY - MINI_BTN - 2);
                        int btn = MINI_BTN; int spacing = 2; int totalW = btn*3 + spacing*2; int startX = cx - totalW/2;
                        int minusX = startX; int wlX = startX + btn + spacing; int plusX = wlX + btn + spacing;
                        boolean overSlot = isMouseOverSlot(mouseX, mouseY, slotX, slotY);
                        boolean overMinus = mouseX >= minusX && mouseX <= minusX + btn && mouseY >= cy && mouseY <= cy + btn;
                        boolean overWl = mouseX >= wlX && mouseX <= wlX + btn && mouseY >= cy && mouseY <= cy + btn;
                        boolean overPlus = mouseX >= plusX && mouseX <= plusX + btn && mouseY >= cy && mouseY <= cy + btn;
                        if (overSlot || overMinus || overWl || overPlus) {
                            handleTagRecorderClick(false, slotX, slotY, mouseX, mouseY, button);
                            return true;
                        }
                    } else if (isLiquidFuelSlot) {
                        // Liquid fuel slot click - cycle target tank
                        if (handleLiquidFuelSlotClick(slotX, slotY, mouseX, mouseY, button)) {
                            return true;
                        }
                    } else {
                        if (isMouseOverSlot(mouseX, mouseY, slotX, slotY)) {
                            handleTemplateSlotClick(FurnaceTemplateSlotPacket.SlotType.FUEL, i, button);
                            return true;
                        }
                    }
                }
                
                // Check main input slot
                if (isMouseOverSlot(mouseX, mouseY, x + TIER_II_FURNACE_INPUT_X, contentY + TIER_II_FURNACE_INPUT_Y)) {
                    // The main slots are tested after the template rows. Shift is read at click
                    // time and passed on so shift-left-click can move the stack into the shell.
                    handleSlotClick(SlotType.INPUT, button, Screen.hasShiftDown());
                    return true;
                }
                
                // Check main fuel slot
                if (isMouseOverSlot(mouseX, mouseY, x + TIER_II_FURNACE_FUEL_X, contentY + TIER_II_FURNACE_FUEL_Y)) {
                    handleSlotClick(SlotType.FUEL, button, Screen.hasShiftDown());
                    return true;
                }
                
                // Check output slot
                if (isMouseOverSlot(mouseX, mouseY, x + TIER_II_FURNACE_OUTPUT_X, contentY + TIER_II_FURNACE_OUTPUT_Y)) {
                    handleSlotClick(SlotType.OUTPUT, button, Screen.hasShiftDown());
                    return true;
                }
                
                // Check input source button
                int buttonX = x + TIER_II_INPUT_BUTTON_X;
                int buttonY = contentY + TIER_II_INPUT_BUTTON_Y;
                // Only a left click toggles the input source; other buttons over it fall through
                // and are simply consumed.
                if (mouseX >= buttonX && mouseX <= buttonX + TIER_II_INPUT_BUTTON_SIZE && 
                    mouseY >= buttonY && mouseY <= buttonY + TIER_II_INPUT_BUTTON_SIZE && button == 0) {
                    handleInputSourceToggle();
                    return true;
                }
            } else {
                // Collapsed Tier II slot clicks (same as Tier I collapsed)
                // Check input slot
                if (isMouseOverSlot(mouseX, mouseY, x + TIER_II_COLLAPSED_INPUT_X, contentY + TIER_II_COLLAPSED_INPUT_Y)) {
                    // Collapsed Tier II has no fuel slot, so only input and output react.
                    handleSlotClick(SlotType.INPUT, button, Screen.hasShiftDown());
                    return true;
                }
                
                // Check output slot
                if (isMouseOverSlot(mouseX, mouseY, x + TIER_II_COLLAPSED_OUTPUT_X, contentY + TIER_II_COLLAPSED_OUTPUT_Y)) {
                    handleSlotClick(SlotType.OUTPUT, button, Screen.hasShiftDown());
                    return true;
                }
            }
        } else if (isExpanded) {
            // Check performance label clicks for Tier I (top/bottom)
            if (isPointIn(topLabelX, topLabelY, topLabelW, topLabelH, mouseX, mouseY) ||
                isPointIn(bottomLabelX, bottomLabelY, bottomLabelW, bottomLabelH, mouseX, mouseY)) {
                showInfoPopup(mouseX, mouseY, isPointIn(topLabelX, topLabelY, topLabelW, topLabelH, mouseX, mouseY));
                return true;
            }
            // Expanded furnace slot clicks (Tier I)
            // Check input slot
            if (isMouseOverSlot(mouseX, mouseY, x + EXPANDED_INPUT_X, contentY + EXPANDED_INPUT_Y)) {
                handleSlotClick(SlotType.INPUT, button, Screen.hasShiftDown());
                return true;
            }
            
            // Check fuel slot
            if (isMouseOverSlot(mouseX, mouseY, x + EXPANDED_FUEL_X, contentY + EXPANDED_FUEL_Y)) {
                handleSlotClick(SlotType.FUEL, button, Screen.hasShiftDown());
                return true;
            }
            
            // Check output slot
            if (isMouseOverSlot(mouseX, mouseY, x + EXPANDED_OUTPUT_X, contentY + EXPANDED_OUTPUT_Y)) {
                handleSlotClick(SlotType.OUTPUT, button, Screen.hasShiftDown());
                return true;
            }
        } else {
            // Collapsed Tier I slot clicks
            // Check input slot
            if (isMouseOverSlot(mouseX, mouseY, x + COLLAPSED_INPUT_X, contentY + COLLAPSED_INPUT_Y)) {
                handleSlotClick(SlotType.INPUT, button, Screen.hasShiftDown());
                return true;
            }
            
            // Check output slot
            if (isMouseOverSlot(mouseX, mouseY, x + COLLAPSED_OUTPUT_X, contentY + COLLAPSED_OUTPUT_Y)) {
                handleSlotClick(SlotType.OUTPUT, button, Screen.hasShiftDown());
                return true;
            }
        }
        
        // Reaching here means the click was inside the widget but hit nothing active; returning
        // true still stops it from reaching anything underneath.
        return true; // Widget consumed the event
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // If not unlocked, rely on base behavior only
        if (!isUnlocked()) {
            // When locked, the base class handles the drag first, then drags inside the bounds are
            // swallowed.
            boolean handled = super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
            if (handled) return true;
            int x = getX();
            int y = getY();
            Minecraft mc = Minecraft.getInstance();
            WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
            if (mc.player != null) {
                ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
                currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
            }
            OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.FURNACE);
            int currentWidth = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ? (isExpanded ? TIER_II_EXPANDED_WIDTH : COLLAPSED_WIDTH) : (isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH);
            int currentHeight = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ? (isExpanded ? TIER_II_EXPANDED_HEIGHT : COLLAPSED_HEIGHT) : (isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT);
            if (mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight) {
                return true;
            }
            return false;
        }
        if (isDragging && button == 0) {
            // The drag offsets are set by startDragging in mouseClicked, so the widget keeps the
            // same grab point under the cursor while moving.
            setPosition((int)mouseX - dragOffsetX, (int)mouseY - dragOffsetY);
            // Only record the interaction while the widget is not idle
            if (!OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.FURNACE)) {
                // Dragging an idle widget does not wake it here; stopDragging records the
                // interaction when the drag ends.
                OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.FURNACE);
            }
            return true;
        }
        
        // Consume drags over the widget
        int x = getX();
        int y = getY();
        
        // Get current width for collision check
        Minecraft mc = Minecraft.getInstance();
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
        if (mc.player != null) {
            ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
            currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
        }
        OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.FURNACE);
        int currentWidth = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ?
                        (isExpanded ? TIER_II_EXPANDED_WIDTH : COLLAPSED_WIDTH) :
                        (isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH);
        int currentHeight = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ?
                        (isExpanded ? TIER_II_EXPANDED_HEIGHT : COLLAPSED_HEIGHT) :
                        (isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT);
        
        if (mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight) {
            // Drags that merely pass over the widget count as interaction and are consumed.
            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.FURNACE);
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!isUnlocked()) {
            // Same locked-state pattern as mouseClicked: the base class handles the release first,
            // then releases inside the bounds are swallowed.
            boolean handled = super.mouseReleased(mouseX, mouseY, button);
            if (handled) return true;
            int x = getX();
            int y = getY();
            Minecraft mc = Minecraft.getInstance();
            WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
            if (mc.player != null) {
                ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
                currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
            }
            int currentWidth = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ? (isExpanded ? TIER_II_EXPANDED_WIDTH : COLLAPSED_WIDTH) : (isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH);
            int currentHeight = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ? (isExpanded ? TIER_II_EXPANDED_HEIGHT : COLLAPSED_HEIGHT) : (isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT);
            if (mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight) {
                return true;
            }
            return false;
        }
        if (isDragging && button == 0) {
            // Ends a title-bar drag; the stopDragging override saves the new position and wakes
            // the widget.
            stopDragging();
            return true;
        }
        
        // Consume mouse release over the widget
        int x = getX();
        int y = getY();
        
        // Get current width for collision check
        Minecraft mc = Minecraft.getInstance();
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
        if (mc.player != null) {
            ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
            currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
        }
        OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.FURNACE);
        int currentWidth = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ?
                        (isExpanded ? TIER_II_EXPANDED_WIDTH : COLLAPSED_WIDTH) :
                        (isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH);
        int currentHeight = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ?
                        (isExpanded ? TIER_II_EXPANDED_HEIGHT : COLLAPSED_HEIGHT) :
                        (isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT);
        
        if (mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight) {
            // Releases over the widget also count as interaction and are consumed.
            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.FURNACE);
            return true;
        }
        
        return false;
    }
    
    /**
     * Scrolling over a tag recorder's plus button moves through the ghost item's tags, and over
     * its minus button through the active filter, wrapping at both ends. Any other scroll inside
     * the widget is consumed without effect.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (!isUnlocked()) {
            boolean handled = super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
            if (handled) return true;
            int x = getX();
            int y = getY();
            Minecraft mc = Minecraft.getInstance();
            WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
            if (mc.player != null) {
                ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
                currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
            }
            int currentWidth = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ? (isExpanded ? TIER_II_EXPANDED_WIDTH : COLLAPSED_WIDTH) : (isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH);
            int currentHeight = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ? (isExpanded ? TIER_II_EXPANDED_HEIGHT : COLLAPSED_HEIGHT) : (isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT);
            if (mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight) {
                return true;
            }
            return false;
        }
        
        // Consume scrolling over the widget
        int x = getX();
        int y = getY();
        
        // Get current width for collision check (idle state uses collapsed size)
        Minecraft mc = Minecraft.getInstance();
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
        if (mc.player != null) {
            ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
            currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
        }
        boolean idle = OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.FURNACE);
        // While idle, hit-testing uses the collapsed size, so scrolling outside the 44 × 36 area
        // is not consumed even if the widget is expanded.
        int currentWidth = idle ? COLLAPSED_WIDTH :
                (currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ?
                        (isExpanded ? TIER_II_EXPANDED_WIDTH : COLLAPSED_WIDTH) :
                        (isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH));
        int currentHeight = idle ? COLLAPSED_HEIGHT :
                (currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ?
                        (isExpanded ? TIER_II_EXPANDED_HEIGHT : COLLAPSED_HEIGHT) :
                        (isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT));
        
        if (mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight) {
            // If Tier II expanded and hovering over tag slots, scroll through options
            if (currentTier == WidgetUnlockSystem.WidgetTier.TIER_II && isExpanded) {
                int allowed = 3;
                if (Minecraft.getInstance().player != null) {
                    allowed = WidgetDataHelper.getAllowedTemplateSlots(Minecraft.getInstance().player);
                }
                allowed = Math.max(0, Math.min(8, allowed));
                boolean tagUnlocked = allowed >= 8;
                // Tag recorder slots are the last slot of each template row
                int inputTagX = x + TIER_II_INPUT_TEMPLATES_START_X + (allowed - 1) * TIER_II_TEMPLATE_SPACING;
                // Tag slot positions are computed even with fewer than eight slots; tagUnlocked
                // below prevents them from being used in that case.
                int inputTagY = y + TITLE_BAR_HEIGHT + TIER_II_INPUT_TEMPLATES_Y;
                int fuelTagX = x + TIER_II_FUEL_TEMPLATES_START_X + (allowed - 1) * TIER_II_TEMPLATE_SPACING;
                int fuelTagY = y + TITLE_BAR_HEIGHT + TIER_II_FUEL_TEMPLATES_Y;
                // Input row scrolling over tag slot only
                boolean overInputTag = false;
                { // unified check against slot and controls
                    // Check slot and controls for input tag
                    int cx = inputTagX + (SLOT_SIZE / 2);
                    boolean controlsBelow = true; // input row
                    int cy = controlsBelow ? (inputTagY + SLOT_SIZE + 2) : (inputTagY - MINI_BTN - 2);
                    int btn = MINI_BTN; int spacing = 2; int totalW = btn*3 + spacing*2; int startX = cx - totalW/2;
                    int minusX = startX; int wlX = startX + btn + spacing; int plusX = wlX + btn + spacing;
                    boolean overSlot = isMouseOverSlot(mouseX, mouseY, inputTagX, inputTagY);
                    boolean overMinus = mouseX >= minusX && mouseX <= minusX + btn && mouseY >= cy && mouseY <= cy + btn;
                    boolean overWl = mouseX >= wlX && mouseX <= wlX + btn && mouseY >= cy && mouseY <= cy + btn;
                    boolean overPlus = mouseX >= plusX && mouseX <= plusX + btn && mouseY >= cy && mouseY <= cy + btn;
                    // The input check covers the slot, the three buttons below it and everything
                    // between, matching the area mouseClicked sends to handleTagRecorderClick.
                    overInputTag = overSlot || overMinus || overWl || overPlus;
                }
                // Fuel row scrolling over tag slot only
                boolean overFuelTag = false;
                { // unified for fuel tag slot and controls
                    int cx = fuelTagX + (SLOT_SIZE / 2);
                    boolean controlsBelow = false; // fuel row controls on top
                    int cy = controlsBelow ? (fuelTagY + SLOT_SIZE + 2) : (fuelTagY - MINI_BTN - 2);
                    int btn = MINI_BTN; int spacing = 2; int totalW = btn*3 + spacing*2; int startX = cx - totalW/2;
                    int minusX = startX; int wlX = startX + btn + spacing; int plusX = wlX + btn + spacing;
                    boolean overSlot = isMouseOverSlot(mouseX, mouseY, fuelTagX, fuelTagY);
                    boolean overMinus = mouseX >= minusX && mouseX <= minusX + btn && mouseY >= cy && mouseY <= cy + btn;
                    boolean overWl = mouseX >= wlX && mouseX <= wlX + btn && mouseY >= cy && mouseY <= cy + btn;
                    boolean overPlus = mouseX >= plusX && mouseX <= plusX + btn && mouseY >= cy && mouseY <= cy + btn;
                    // The fuel check mirrors the input one with the controls above the slot.
                    overFuelTag = overSlot || overMinus || overWl || overPlus;
                }
                if (tagUnlocked && (overInputTag || overFuelTag)) {
                    // Determine which row (input/fuel) and position
                    boolean isInput = overInputTag;
                    int tagCx = (isInput ? inputTagX : fuelTagX) + (SLOT_SIZE / 2);
                    boolean controlsBelow = isInput; // input below, fuel above
                    int tagCy = controlsBelow ? (isInput ? inputTagY : fuelTagY) + SLOT_SIZE + 2 : (isInput ? inputTagY : fuelTagY) - MINI_BTN - 2;
                    int btn = MINI_BTN; int spacing = 2; int totalW = btn*3 + spacing*2; int startX = tagCx - totalW/2;
                    int minusX = startX; int wlX = startX + btn + spacing; int plusX = wlX + btn + spacing;
                    boolean overTagMinus = mouseX >= minusX && mouseX <= minusX + btn && mouseY >= tagCy && mouseY <= tagCy + btn;
                    boolean overTagPlus = mouseX >= plusX && mouseX <= plusX + btn && mouseY >= tagCy && mouseY <= tagCy + btn;
                    
                    // Scrolling up (positive deltaY) moves the selection back and down moves it
                    // forward. With four tags selected at 0, one step down gives 1 and one step up
                    // gives floorMod(−1, 4) = 3.
                    int dir = (deltaY > 0) ? -1 : 1;
                    if (overTagPlus) {
                        // Scroll add list over all available tags in ghost
                        ItemStack ghost = isInput ? WidgetDataHelper.getInputTagRecorderGhost(Minecraft.getInstance().player)
                                                  : WidgetDataHelper.getFuelTagRecorderGhost(Minecraft.getInstance().player);
                        List<ResourceLocation> keys = ghost.isEmpty() ? List.of() : getItemTagKeys(ghost);
                        if (!keys.isEmpty()) {
                            // The ghost index wraps over the tags the ghost item has right now.
                            // Changing the ghost resets it to 0 in handleTagRecorderClick.
                            if (isInput) selectedInputGhostIdx = Math.floorMod(selectedInputGhostIdx + dir, keys.size());
                            else selectedFuelGhostIdx = Math.floorMod(selectedFuelGhostIdx + dir, keys.size());
                            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.FURNACE);
                            return true;
                        }
                    } else if (overTagMinus) {
                        // Scroll remove list over active tags only
                        List<ResourceLocation> tags = isInput ? cachedInputTagList : cachedFuelTagList;
                        if (!tags.isEmpty()) {
                            // The remove index wraps over the cached filter list. An empty filter
                            // leaves it untouched and the scroll is consumed by the outer return.
                            if (isInput) selectedInputRemoveIdx = Math.floorMod(selectedInputRemoveIdx + dir, tags.size());
                            else selectedFuelRemoveIdx = Math.floorMod(selectedFuelRemoveIdx + dir, tags.size());
                            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.FURNACE);
                            return true;
                        }
                    }
                }
            }
            // Every scroll inside the bounds is consumed, so lists or screens behind the panel
            // never scroll while the pointer is over it.
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isUnlocked()) {
            // If hovered over widget, consume all keys when locked
            boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
            if (handled) return true;
            // While locked and hovered, every key not handled by the base class is swallowed.
            if (isHovered()) {
                return true; // swallow input while hovered
            }
            return false;
        }
        // Q, the game's default drop key, is swallowed while hovering so it doesn't act on
        // whatever else would receive it. Other keys go to the base class.
        if (isHovered() && keyCode == GLFW.GLFW_KEY_Q) {
            // Consume the keypress while hovered
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    /**
     * Flips between collapsed and expanded, saves the choice and plays the standard button click.
     * The new size takes effect on the next frame, when renderWidget recomputes width and height.
     */
    private void toggleExpand() {
        isExpanded = !isExpanded;

        saveExpandedStateToConfig();

        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 1.0f));
    }
    
    /**
     * Both edges are inclusive, so a slot at x 4 answers for x 4 through 20, which is 17 positions
     * for a 16 px slot.
     */
    private boolean isMouseOverSlot(double mouseX, double mouseY, int slotX, int slotY) {
        return mouseX >= slotX && mouseX <= slotX + SLOT_SIZE &&
               mouseY >= slotY && mouseY <= slotY + SLOT_SIZE;
    }
    
    /**
     * Local slot names for handleSlotClick; they are translated to the packet enums when a request
     * is sent.
     */
    private enum SlotType {
        INPUT, FUEL, OUTPUT
    }
    
    /**
     * Side length of the tag recorder's minus, mode and plus buttons. Drawing, clicking and
     * scrolling all build their 22 px button row from it.
     */
    private static final int MINI_BTN = 6;
    // Selection indices for minus/plus ops
    private int selectedInputGhostIdx = 0;
    /**
     * The ghost indices point into getItemTagKeys of the current ghost and are wrapped with
     * floorMod where used. The remove indices point into the cached filter lists and are kept in
     * range by the click and scroll handlers.
     */
    private int selectedFuelGhostIdx = 0;
    private int selectedInputRemoveIdx = 0;
    private int selectedFuelRemoveIdx = 0;

    /**
     * Same inclusive rectangle test as isMouseOverSlot, but for any width and height; used for the
     * badge labels.
     */
    private boolean isPointIn(int rx, int ry, int rw, int rh, double px, double py) {
        return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
    }

    /**
     * Opens the info popup for one badge, fixing its text, a 60-tick lifetime and its screen
     * position now, so renderMainContent only has to draw it.
     */
    private void showInfoPopup(double mouseX, double mouseY, boolean isTop) {
        // Wake widget since this click is within it
        if (isHovered()) {
            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.FURNACE);
        }
        // Top: -> speed, Bottom: -> fuel efficiency
        String which = isTop ? "speed" : "fuel efficiency";
        infoPopupText = "Currently your backpack's " + which + " to normal furnace, you can improve it in upgrade";
        infoPopupTimer = 60; // ticks
        int pad = 4;
        int popupW = font.width(infoPopupText) + pad * 2;
        int popupH = font.lineHeight + pad * 2;
        // Viewport clamp
        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        // Display below-right of cursor; flip and clamp within screen
        int px = (int) mouseX + 8;
        int py = (int) mouseY + 8;
        // If the popup would run past the right or bottom edge, it opens left of or above the
        // cursor instead.
        if (px + popupW > screenW) px = (int) mouseX - popupW - 8;
        if (py + popupH > screenH) py = (int) mouseY - popupH - 8;
        // After flipping, the position is clamped to zero, so on a narrow GUI the popup can start
        // at the screen's left edge and overlap the cursor.
        px = Math.max(0, px);
        py = Math.max(0, py);
        infoPopupX = px;
        infoPopupY = py;
    }
    
    /**
     * Turns a click on a main furnace slot into a FurnaceSlotInteractionPacket request: put,
     * merge, take, take half or put one, chosen from the button, whether an item is carried and
     * what the slot holds. Local fields are not changed; the next refresh shows the server's
     * result. With no player or game mode it does nothing.
     */
    private void handleSlotClick(SlotType slotType, int button, boolean isShiftDown) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gameMode == null) return;
        
        // Handle shift+click to move item to shell
        if (isShiftDown && button == 0) {
            // Shift-left-click sends one request to move the slot's contents into the shell and
            // skips the normal handling.
            MoveItemToShellPacket.SlotType packetSlotType = switch (slotType) {
                case INPUT -> MoveItemToShellPacket.SlotType.INPUT;
                case FUEL -> MoveItemToShellPacket.SlotType.FUEL;
                case OUTPUT -> MoveItemToShellPacket.SlotType.OUTPUT;
            };
            PacketDistributor.sendToServer(new MoveItemToShellPacket(
                MoveItemToShellPacket.WidgetType.FURNACE, 
                packetSlotType
            ));
            return;
        }
        
        ItemStack carried = mc.player.containerMenu.getCarried();
        
        switch (slotType) {
            case INPUT:
                if (button == 0) { // Left click
                    // With a carried stack, an empty slot gets PUT_ITEM and an identical item gets
                    // MERGE_ITEM. Isn't it the same item with the same components? Then the
                    // carried stack is still sent as PUT_ITEM, and the server decides what to do
                    // with the item already there.
                    if (!carried.isEmpty()) {
                        // Place item in slot
                        if (inputItem.isEmpty()) {
                            // Send packet to server to place item
                            PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                                FurnaceSlotInteractionPacket.SlotType.INPUT,
                                FurnaceSlotInteractionPacket.ActionType.PUT_ITEM,
                                carried
                            ));
                        } else if (ItemStack.isSameItemSameComponents(carried, inputItem)) {
                            // Merge same items
                            PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                                FurnaceSlotInteractionPacket.SlotType.INPUT,
                                FurnaceSlotInteractionPacket.ActionType.MERGE_ITEM,
                                carried
                            ));
                        } else {
                            // Different item: put carried item
                            PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                                FurnaceSlotInteractionPacket.SlotType.INPUT,
                                FurnaceSlotInteractionPacket.ActionType.PUT_ITEM,
                                carried
                            ));
                        }
                    } else {
                        // Take item from slot
                        if (!inputItem.isEmpty()) {
                            PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                                FurnaceSlotInteractionPacket.SlotType.INPUT,
                                FurnaceSlotInteractionPacket.ActionType.TAKE_ITEM,
                                ItemStack.EMPTY
                            ));
                        }
                    }
                } else if (button == 1) { // Right click
                    // Right-click with an empty hand on a filled slot requests half the stack.
                    // Right-click while carrying, over an empty slot, places one item. Other
                    // combinations, such as carrying over a filled slot, send nothing.
                    if (carried.isEmpty() && !inputItem.isEmpty()) {
                        // Take half
                        PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                            FurnaceSlotInteractionPacket.SlotType.INPUT,
                            FurnaceSlotInteractionPacket.ActionType.TAKE_HALF,
                            ItemStack.EMPTY
                        ));
                    } else if (!carried.isEmpty() && inputItem.isEmpty()) {
                        // Place one
                        PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                            FurnaceSlotInteractionPacket.SlotType.INPUT,
                            FurnaceSlotInteractionPacket.ActionType.PUT_ONE,
                            carried
                        ));
                    }
                }
                break;
                
            case FUEL:
                // Restrict fuel slot interaction based on tier/state
                ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
                WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
                if (!(isExpanded || currentTier == WidgetUnlockSystem.WidgetTier.TIER_II)) {
                    // Fuel slot not available in Tier I collapsed
                    break;
                }
                if (button == 0) { // Left click
                    if (!carried.isEmpty()) {
                        // Check if item can be used as fuel
                        if (carried.getBurnTime(RecipeType.SMELTING) > 0) {
                            // The carried stack must have a positive smelting burn time; non-fuel
                            // items get no request at all. Put, merge and replace then follow the
                            // same rules as the input slot.
                            if (fuelItem.isEmpty()) {
                                PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                                    FurnaceSlotInteractionPacket.SlotType.FUEL,
                                    FurnaceSlotInteractionPacket.ActionType.PUT_ITEM,
                                    carried
                                ));
                            } else if (ItemStack.isSameItemSameComponents(carried, fuelItem)) {
                                PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                                    FurnaceSlotInteractionPacket.SlotType.FUEL,
                                    FurnaceSlotInteractionPacket.ActionType.MERGE_ITEM,
                                    carried
                                ));
                            } else {
                                PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                                    FurnaceSlotInteractionPacket.SlotType.FUEL,
                                    FurnaceSlotInteractionPacket.ActionType.PUT_ITEM,
                                    carried
                                ));
                            }
                        }
                    } else {
                        if (!fuelItem.isEmpty()) {
                            PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                                FurnaceSlotInteractionPacket.SlotType.FUEL,
                                FurnaceSlotInteractionPacket.ActionType.TAKE_ITEM,
                                ItemStack.EMPTY
                            ));
                        }
                    }
                } else if (button == 1) { // Right click
                    if (carried.isEmpty() && !fuelItem.isEmpty()) {
                        PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                            FurnaceSlotInteractionPacket.SlotType.FUEL,
                            FurnaceSlotInteractionPacket.ActionType.TAKE_HALF,
                            ItemStack.EMPTY
                        ));
                    } else if (!carried.isEmpty() && fuelItem.isEmpty() && carried.getBurnTime(RecipeType.SMELTING) > 0) {
                        // Right-click placing of a single fuel item also requires an empty fuel
                        // slot and a burnable carried item.
                        PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                            FurnaceSlotInteractionPacket.SlotType.FUEL,
                            FurnaceSlotInteractionPacket.ActionType.PUT_ONE,
                            carried
                        ));
                    }
                }
                break;
                
            // Items can only be taken from the output slot or merged into the carried stack, never
            // placed into it.
            case OUTPUT:
                if (button == 0) { // Left click
                    // Left-click with an empty hand takes the whole output. Left-click while
                    // carrying the same item requests a merge onto the carried stack. Carrying
                    // anything else does nothing.
                    if (carried.isEmpty() && !outputItem.isEmpty()) {
                        PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                            FurnaceSlotInteractionPacket.SlotType.OUTPUT,
                            FurnaceSlotInteractionPacket.ActionType.TAKE_ITEM,
                            ItemStack.EMPTY
                        ));
                    } else if (!carried.isEmpty() && !outputItem.isEmpty() && ItemStack.isSameItemSameComponents(carried, outputItem)) {
                        PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                            FurnaceSlotInteractionPacket.SlotType.OUTPUT,
                            FurnaceSlotInteractionPacket.ActionType.MERGE_ITEM,
                            carried
                        ));
                    }
                } else if (button == 1) { // Right click
                    if (carried.isEmpty() && !outputItem.isEmpty()) {
                        PacketDistributor.sendToServer(new FurnaceSlotInteractionPacket(
                            FurnaceSlotInteractionPacket.SlotType.OUTPUT,
                            FurnaceSlotInteractionPacket.ActionType.TAKE_HALF,
                            ItemStack.EMPTY
                        ));
                    }
                }
                break;
        }
    }
    
    /**
     * Sets or clears one template slot. Left-click with a carried item stores a one-item copy
     * without consuming the carried stack; right-click empties the slot. The local list changes at
     * once, waitingForServerSync is set and the change is sent to the server, so refreshes keep it
     * until the server agrees.
     */
    private void handleTemplateSlotClick(FurnaceTemplateSlotPacket.SlotType slotType, int slotIndex, int button) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        if (button == 0) { // Left click - place item
            ItemStack carried = mc.player.containerMenu.getCarried();
            if (!carried.isEmpty()) {
                // Create a copy of the carried item as template (don't consume it)
                ItemStack templateItem = carried.copy();
                // Templates are stored with count 1, which is also what listsMatch expects when it
                // compares them with the server's copy.
                templateItem.setCount(1); // Templates always have count 1
                
                // Immediately update local state for instant visual feedback
                if (slotType == FurnaceTemplateSlotPacket.SlotType.INPUT) {
                    // The local list is replaced by a new ArrayList with the change, so the list
                    // object previously loaded is never written to. An out-of-range index skips
                    // the local update, but the packet below is still sent.
                    if (slotIndex >= 0 && slotIndex < inputTemplates.size()) {
                        // Create new mutable list
                        inputTemplates = new ArrayList<>(inputTemplates);
                        inputTemplates.set(slotIndex, templateItem.copy());
                    }
                } else {
                    if (slotIndex >= 0 && slotIndex < fuelTemplates.size()) {
                        // Create new mutable list
                        fuelTemplates = new ArrayList<>(fuelTemplates);
                        fuelTemplates.set(slotIndex, templateItem.copy());
                    }
                }
                
                // Keep local state until the server has synced
                waitingForServerSync = true;
                
                // Send template placement to server
                PacketDistributor.sendToServer(new FurnaceTemplateSlotPacket(
                    slotType, slotIndex, templateItem
                ));
                
                // Play placement sound
                Minecraft.getInstance().getSoundManager().play(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 1.0F, 1.2F
                    )
                );
            }
        } else if (button == 1) { // Right click - remove template
            // Immediately update local state for instant visual feedback
            if (slotType == FurnaceTemplateSlotPacket.SlotType.INPUT) {
                // Removal follows the same pattern: copy the list, empty the index, flag the wait
                // and notify the server, with a lower-pitched sound than placement.
                if (slotIndex >= 0 && slotIndex < inputTemplates.size()) {
                    // Create new mutable list
                    inputTemplates = new ArrayList<>(inputTemplates);
                    inputTemplates.set(slotIndex, ItemStack.EMPTY);
                }
            } else {
                if (slotIndex >= 0 && slotIndex < fuelTemplates.size()) {
                    // Create new mutable list
                    fuelTemplates = new ArrayList<>(fuelTemplates);
                    fuelTemplates.set(slotIndex, ItemStack.EMPTY);
                }
            }
            
            // Keep local state until the server has synced
            waitingForServerSync = true;
            
            // Send template removal to server
            PacketDistributor.sendToServer(new FurnaceTemplateSlotPacket(
                slotType, slotIndex, ItemStack.EMPTY
            ));
            
            // Play removal sound
            Minecraft.getInstance().getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 0.8F, 0.9F
                )
            );
        }
    }
    
    /**
     * Ending a drag saves the new position to config and wakes the widget, which covers drags that
     * began while it was idle.
     */
    @Override
    protected void stopDragging() {
        super.stopDragging();
        savePositionToConfig();
        // Record interaction when widget movement/position changes
        OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.FURNACE);
    }
    
    /**
     * Only requests the toggle; inputFromBoth changes on the refresh after the server applies it.
     */
    private void handleInputSourceToggle() {
        // Send toggle packet to server
        PacketDistributor.sendToServer(new ToggleFurnaceInputSourcePacket());
    }

    /**
     * The base class flips isPinned first, so the value saved here is the new state.
     */
    @Override
    protected void togglePin() {
        super.togglePin();
        savePinStateToConfig();
    }
    
    /**
     * Draws the enable, expand and pin buttons along the title bar's right edge, using the same
     * positions mouseClicked tests. The whole layer is lifted in depth, so slot content that
     * renderMainContent draws after this call does not cover it.
     */
    @Override
    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        int x = getX();
        int y = getY();
        // Render the control layer above the widget content
        guiGraphics.pose().pushPose();
        // The 500-unit depth offset is undone by the final popPose, so content drawn after this
        // method is unaffected.
        guiGraphics.pose().translate(0, 0, 500.0f);
        
        // Furnace enable/disable button
        int requiredWidthForThreeButtons = 30; // Minimum width for 3 buttons
        int furnaceY = y + 2;
        int furnaceX;
        
        // Every width used here is at least 30, so the enable button sits at width − 30. The
        // narrower branch would place it at width − 20, where the expand button goes.
        if (currentWidth >= requiredWidthForThreeButtons) {
            // 3 buttons layout
            furnaceX = x + currentWidth - 24 - 6; // left of expand button
        } else {
            // 2 buttons layout - furnace button takes expand button position
            furnaceX = x + currentWidth - 16 - 4;
        }
        
    boolean furnaceHovered = mouseX >= furnaceX && mouseX <= furnaceX + 8 && mouseY >= furnaceY && mouseY <= furnaceY + 8;
    boolean furnaceEnabled = OverlayConfig.FURNACE_ENABLED.get();
    // Green when on, red when off; lighter on hover
    int buttonColor = furnaceEnabled ? 0xFF4CAF50 : 0xFFF44336;
    // Enabled shows green and disabled shows red, each in a lighter shade while hovered.
    if (furnaceHovered) {
        buttonColor = furnaceEnabled ? 0xFF66BB6A : 0xFFFF6B6B;
    }
    guiGraphics.fill(furnaceX, furnaceY, furnaceX + 8, furnaceY + 8, buttonColor);
        
    // Pin button
    int pinX = x + currentWidth - 8 - 2;
    int pinY = y + 2;
    boolean pinHovered = mouseX >= pinX && mouseX <= pinX + 8 && mouseY >= pinY && mouseY <= pinY + 8;
    guiGraphics.fill(pinX, pinY, pinX + 8, pinY + 8, Theme.buttonBg(pinHovered));
        
        // Both pin glyphs use the theme's panel text colour, unlike drawControlButtons, which uses
        // fixed white and grey.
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
        
        // Expand button using expand/collapse icon (only show if width allows)
    int expandY = y + 2;
    int expandX = -1;
        boolean expandHovered = false;
        
        // expandX stays −1 when the width is below 30, and that value is what hides the expand
        // button below.
        if (currentWidth >= requiredWidthForThreeButtons) {
            expandX = x + currentWidth - 8 - 2 - 8 - 2;
            expandHovered = mouseX >= expandX && mouseX <= expandX + 8 && mouseY >= expandY && mouseY <= expandY + 8;
        }
        
        // Draw base button background if expand button is visible
        if (expandX >= 0) {
            guiGraphics.fill(expandX, expandY, expandX + 8, expandY + 8, Theme.buttonBg(expandHovered));
        }
        
        if (expandX >= 0) {
            // Scaled blit (16x16 PNG -> 8x8 half-size)
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(expandX, expandY, 0);
            guiGraphics.pose().scale(0.5f, 0.5f, 1.0f);
            ResourceLocation icon = Theme.icon(isExpanded ? "collapse" : "expand");
            try {
                // The texture is blitted at 0, 0 in the half-scale pose pushed just above, so it
                // lands on the 8 × 8 button.
                guiGraphics.blit(icon, 0, 0, 0, 0, 16, 16, 16, 16);
            } catch (Throwable t) {
                // Fallback glyph if the blit fails
                guiGraphics.pose().popPose();
                int iconColor = 0xFFFFFFFF;
                if (isExpanded) {
                    guiGraphics.fill(expandX + 2, expandY + 4, expandX + 6, expandY + 5, iconColor); // collapse icon fallback
                } else {
                    guiGraphics.fill(expandX + 2, expandY + 4, expandX + 6, expandY + 5, iconColor); // expand icon fallback
                    guiGraphics.fill(expandX + 4, expandY + 2, expandX + 5, expandY + 6, iconColor);
                }
                return;
            }
            guiGraphics.pose().popPose();
        }
        
        // Pin hover label (topmost)
        if (pinHovered) {
            // The pin label is drawn last inside the raised layer so it covers the title bar and
            // buttons.
            String pinText = isPinned ? Component.translatable("nomadsshell.ui.unpin").getString() : Component.translatable("nomadsshell.ui.pin").getString();
            guiGraphics.drawString(font, pinText, pinX - 15, pinY - 12, 0xFFFFFFFF);
        }
        // End overlay layer
        guiGraphics.pose().popPose();
    }
    
    /**
     * While locked, no background is drawn at all, leaving the widget invisible apart from
     * whatever the base class renders.
     */
    @Override
    protected void drawWidgetBackground(GuiGraphics guiGraphics, int currentWidth, int currentHeight) {
        if (isUnlocked()) {
            // Only draw background if unlocked
            super.drawWidgetBackground(guiGraphics, currentWidth, currentHeight);
        }
        // If locked, draw nothing - completely hidden
    }
    
    /**
     * Renders the unlocked widget without calling the base renderWidget. It updates logo mode,
     * stores the current size in width and height, draws the panel background, then hands off to
     * renderMainContent.
     */
    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Locked widgets use the base rendering
        if (!isUnlocked()) {
            super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }
        
        // Get the actual tier from the shell
        Minecraft mc = Minecraft.getInstance();
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
        if (mc.player != null) {
            ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
            currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
        }
        
        // Update idle logo state
        boolean imageEnabled = OverlayConfig.FURNACE_USE_IMAGE_MODE.get();
        logoMode = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.FURNACE);

        // Use dynamic dimensions based on tier (Tier I uses Tier II collapsed footprint)
        int currentWidth = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ? 
                           (isExpanded ? TIER_II_EXPANDED_WIDTH : COLLAPSED_WIDTH) : 
                           (isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH);
       int currentHeight = currentTier == WidgetUnlockSystem.WidgetTier.TIER_II ? 
                            (isExpanded ? TIER_II_EXPANDED_HEIGHT : COLLAPSED_HEIGHT) : 
                            (isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT);
        
        // Set dynamic dimensions for the base class calculations
        this.width = currentWidth;
        // Writing width and height keeps the base class's hover and bounds logic in line with the
        // size drawn this frame.
        this.height = currentHeight;
        
        // Draw furnace-specific background directly instead of super.renderWidget()
        drawFurnaceWidgetBackground(guiGraphics, currentWidth, currentHeight);
        
        // Draw only furnace main content (buttons and context menu handled inside renderMainContent)
        renderMainContent(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Draw FurnaceWidget-specific background with dynamic dimensions.
     */
    private void drawFurnaceWidgetBackground(GuiGraphics guiGraphics, int currentWidth, int currentHeight) {
        // Fills the panel, draws a one-pixel border by filling a larger rectangle and repainting
        // the panel inside it, then adds a hover tint over the whole widget.
        int x = getX();
        int y = getY();
        
        // Draw main background with dynamic dimensions
        guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, Theme.panelBg());
        
        // Draw border with dynamic dimensions
        guiGraphics.fill(x - 1, y - 1, x + currentWidth + 1, y + currentHeight + 1, Theme.panelBorder());
        guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, Theme.panelBg());
        
        // Overlay hover tint
        if (isHovered() || isDragging) {
            // The same 0x30 alpha overlay as the title bar: black on light themes and white on
            // dark ones.
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, hoverOverlay);
        }
    }
    
    /**
     * Writes the local input stack back into WidgetDataHelper for the player. The save helpers
     * below do the same for fuel, output and the progress counters.
     */
    private void saveInputToshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            WidgetDataHelper.setFurnaceInputItem(mc.player, inputItem);
        }
    }
    
    private void saveFuelToshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            WidgetDataHelper.setFurnaceFuelItem(mc.player, fuelItem);
        }
    }
    
    private void saveOutputToshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            WidgetDataHelper.setFurnaceOutputItem(mc.player, outputItem);
        }
    }
    
    private void saveProgressToshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // Writes progress, burn time and maximum burn time together so the stored furnace
            // state stays consistent.
            WidgetDataHelper.setFurnaceSmeltingProgress(mc.player, smeltingProgress);
            WidgetDataHelper.setFurnaceFuelBurnTime(mc.player, fuelBurnTime);
            WidgetDataHelper.setFurnaceMaxFuelBurnTime(mc.player, maxFuelBurnTime);
        }
    }
    
    // Getters for external access
    public ItemStack getInputItem() {
        // The getters return the values from the last refresh, so they are only as current as the
        // last frame or tick.
        return inputItem;
    }
    
    public ItemStack getFuelItem() {
        return fuelItem;
    }
    
    public ItemStack getOutputItem() {
        return outputItem;
    }
    
    public boolean isSmelting() {
        return isSmelting;
    }
    
    /**
     * maxSmeltingTime is always at least 1, being either 300 or the result of Math.max(1, …), so
     * this division never divides by zero.
     */
    public float getSmeltingProgress() {
        return (float) smeltingProgress / maxSmeltingTime;
    }
    
    /**
     * Returns 0 when no maximum burn time is known, otherwise the remaining fraction; for example,
     * 400 of 1600 gives 0.25.
     */
    public float getFuelProgress() {
        return maxFuelBurnTime > 0 ? (float) fuelBurnTime / maxFuelBurnTime : 0.0f;
    }
    
    /**
     * Uses the same tier lookup and size table as the render and input methods, with no player
     * counting as Tier I.
     */
    public int getCurrentWidth() {
        Minecraft mc = Minecraft.getInstance();
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
        if (mc.player != null) {
            ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
            currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
        }
        if (currentTier == WidgetUnlockSystem.WidgetTier.TIER_II) {
            return isExpanded ? TIER_II_EXPANDED_WIDTH : COLLAPSED_WIDTH;
        } else {
            return isExpanded ? EXPANDED_WIDTH : COLLAPSED_WIDTH;
        }
    }
    
    public int getCurrentHeight() {
        Minecraft mc = Minecraft.getInstance();
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.WidgetTier.TIER_I;
        if (mc.player != null) {
            ItemStack shellStack = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
            currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
        }
        if (currentTier == WidgetUnlockSystem.WidgetTier.TIER_II) {
            return isExpanded ? TIER_II_EXPANDED_HEIGHT : COLLAPSED_HEIGHT;
        } else {
            return isExpanded ? EXPANDED_HEIGHT : COLLAPSED_HEIGHT;
        }
    }
    
    /**
     * Overriding the size getters lets any code that asks the widget for its size get the tier-
     * and expand-dependent dimensions, not a fixed construction-time size.
     */
    @Override
    public int getWidth() {
        return getCurrentWidth();
    }
    
    @Override
    public int getHeight() {
        return getCurrentHeight();
    }
    
    /**
     * Colours for the two special fuel-row slots: orange and brown for liquid fuel, purple for the
     * tag recorders.
     */
    private static final int LIQUID_FUEL_BORDER_COLOR = 0xFFE67A1E; // Orange border
    private static final int LIQUID_FUEL_BG_COLOR = 0xFF8B4513; // Brown background
    private static final int TAG_BORDER_COLOR = 0xFF9B59B6; // Purple border
    private static final int TAG_BG_COLOR = 0xFF3B2B3B; // Dark purple tint
    
    /**
     * Draw liquid fuel slot with cycling target tank logic
     */
    private void drawLiquidFuelSlot(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        // Draws the liquid fuel selector: the target tank number at 1.5× scale, or a red "X" when
        // no tank is selected (tank 0). Enabled tanks show green and disabled ones purple, and
        // hovering shows the cycle tooltip. Nothing is drawn without a player.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        // Special background and border for liquid fuel
        guiGraphics.fill(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1, LIQUID_FUEL_BORDER_COLOR);
        guiGraphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, LIQUID_FUEL_BG_COLOR);
        
        // Get current liquid fuel state
        boolean enabled = WidgetDataHelper.isFurnaceLiquidFuelEnabled(mc.player);
        int targetTank = WidgetDataHelper.getFurnaceLiquidFuelTargetTank(mc.player);
        
        // Draw target tank index label
        String tankLabel;
        int labelColor;
        // Tank 0 means no tank selected and is shown in red whatever the enabled flag says.
        if (targetTank == 0) {
            tankLabel = "X"; // No specific tank selected
            labelColor = 0xFFFF6B6B; // Red
        } else {
            tankLabel = String.valueOf(targetTank);
            labelColor = enabled ? 0xFF6BFF6B : 0xFFB06BFF; // Green when enabled, purple when disabled
        }
        
        // Draw centered label (scaled 1.5x for stronger visual)
        int labelWidth = font.width(tankLabel);
        int labelX = x + (SLOT_SIZE - labelWidth) / 2;
        int labelY = y + (SLOT_SIZE - font.lineHeight) / 2;
        // The label is scaled around its computed top-left corner. Centring uses the unscaled text
        // width and line height.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(labelX, labelY, 0);
        guiGraphics.pose().scale(1.5f, 1.5f, 1.0f);
        guiGraphics.drawString(font, tankLabel, 0, 0, labelColor, false);
        guiGraphics.pose().popPose();
        
        // Show tooltip on hover
        if (mouseX >= x && mouseX <= x + SLOT_SIZE && mouseY >= y && mouseY <= y + SLOT_SIZE) {
            String tooltip = Component.translatable("nomadsshell.furnace.liquid_fuel.cycle_tooltip").getString();
            drawTooltip(guiGraphics, tooltip, mouseX, mouseY);
        }
    }
    
    /**
     * Handle clicks on liquid fuel slot (cycle target tank)
     */
    private boolean handleLiquidFuelSlotClick(int slotX, int slotY, double mouseX, double mouseY, int button) {
        // Handles a click on the liquid fuel slot. Left-click cycles the target tank forward and
        // any other button cycles it backward, both through WidgetDataHelper. The new state is
        // then sent to the server. A click inside the slot is consumed even when there is no
        // player.
        if (mouseX >= slotX && mouseX <= slotX + SLOT_SIZE && 
            mouseY >= slotY && mouseY <= slotY + SLOT_SIZE) {
            
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                // Cycle target tank using button-specific logic
                boolean cycleForward = (button == 0); // Left click forward, other buttons backward
                WidgetDataHelper.cycleFurnaceLiquidFuelTargetTank(mc.player, cycleForward);
                
                // If selecting a specific tank (not X), enable operation automatically
                int newTargetTank = WidgetDataHelper.getFurnaceLiquidFuelTargetTank(mc.player);
                // Choosing a real tank turns liquid fuel on automatically. Cycling back to 0 does
                // not turn it off; the enabled flag keeps its value.
                if (newTargetTank > 0) {
                    WidgetDataHelper.setFurnaceLiquidFuelEnabled(mc.player, true);
                }
                
                // Send update to server
                PacketDistributor.sendToServer(new UpdateFurnaceLiquidFuelPacket(
                    WidgetDataHelper.isFurnaceLiquidFuelEnabled(mc.player),
                    newTargetTank
                ));
            }
            // The packet is built from the values just written locally, so client and server end
            // up with the same tank and enabled flag.
            return true;
        }
        return false;
    }
    
    /**
     * Draw tooltip for liquid fuel slot
     */
    private void drawTooltip(GuiGraphics guiGraphics, String text, int mouseX, int mouseY) {
        // A one-line tooltip with shadow, dark panel and white border, placed 8 px below-right of
        // the cursor and flipped left or up at the screen edges.
        int pad = 4;
        int textWidth = font.width(text);
        int tooltipWidth = textWidth + pad * 2;
        int tooltipHeight = font.lineHeight + pad * 2;
        
        // Position tooltip below-right of cursor
        int tooltipX = mouseX + 8;
        int tooltipY = mouseY + 8;
        
        // Clamp to screen bounds
        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        
        // Flipping moves the tooltip fully to the other side of the cursor, keeping the same 8 px
        // gap.
        if (tooltipX + tooltipWidth > screenWidth) {
            tooltipX = mouseX - tooltipWidth - 8;
        }
        if (tooltipY + tooltipHeight > screenHeight) {
            tooltipY = mouseY - tooltipHeight - 8;
        }
        
        // After flipping, the position is clamped to zero so the tooltip never starts off the left
        // or top edge.
        tooltipX = Math.max(0, tooltipX);
        tooltipY = Math.max(0, tooltipY);
        
        // Draw shadow
        guiGraphics.fill(tooltipX + 2, tooltipY + 2, tooltipX + tooltipWidth + 2, tooltipY + tooltipHeight + 2, 0x77000000);
        
        // Draw background
        guiGraphics.fill(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xCC1F1F1F);
        
        // Draw border
        guiGraphics.fill(tooltipX - 1, tooltipY - 1, tooltipX + tooltipWidth + 1, tooltipY, 0xFFFFFFFF);
        guiGraphics.fill(tooltipX - 1, tooltipY + tooltipHeight, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight + 1, 0xFFFFFFFF);
        guiGraphics.fill(tooltipX - 1, tooltipY, tooltipX, tooltipY + tooltipHeight, 0xFFFFFFFF);
        guiGraphics.fill(tooltipX + tooltipWidth, tooltipY, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight, 0xFFFFFFFF);
        
        // Draw text
        guiGraphics.drawString(font, text, tooltipX + pad, tooltipY + pad, 0xFFFFFFFF, false);
    }
}
