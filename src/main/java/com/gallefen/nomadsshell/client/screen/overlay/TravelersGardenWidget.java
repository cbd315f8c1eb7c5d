/*
 * Draws and handles input for a movable overlay panel that shows garden data stored as data
 * components on a shell item. The panel shows crop slots with growth bars, harvest buffer slots, a
 * take-all button and, from tier 3, an auto-push button. Rendering reads the shell worn by the
 * local player, and the click handlers read the stack from getshellStack. Clicks are turned into
 * TravelersGardenActionPacket requests sent to the server; the client only shows the results on
 * later frames. Position, pin, expansion, enabled flag and image mode are kept in OverlayConfig.
 * Rendering and hit testing each compute the same pixel layout on their own, so a layout change
 * has to be made in both places.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.TravelersGardenActionPacket;
import com.gallefen.nomadsshell.util.ItemStackData;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Subclass of LockableWidget. It overrides the base hooks for control buttons, the context menu
 * label and action, pin and expansion toggles, and main content. It handles its own mouse input
 * and falls back to the base class for dragging and the other title-bar behaviour.
 */
public class TravelersGardenWidget extends LockableWidget {

    /**
     * Title-bar strip height. A click whose mouseY lies between y and y+12 is routed to the
     * title-bar branch of both view click handlers, and content starts one pixel below it.
     */
    private static final int TITLE_BAR_HEIGHT = 12;
    /**
     * updateDimensions copies these sizes into width and height. All layout and hit testing read
     * width and height, so these values also set where the right-aligned control buttons land.
     */
    private static final int COLLAPSED_WIDTH = 140;
    private static final int COLLAPSED_HEIGHT = 60;  // 2 rows of harvest slots
    private static final int EXPANDED_WIDTH = 200;
    private static final int EXPANDED_HEIGHT = 130;

    /**
     * Slot edge in pixels. Slots sit 22 pixels apart (18 plus a 4 pixel gap), which is why the
     * grid hit tests divide by 22.
     */
    private static final int SLOT_SIZE = 18;
    private static final int GRID_COLS = 5;

    // Layout spacing constants for readability
    private static final int LABEL_TOP_PADDING = 6;
    private static final int SLOTS_TOP_PADDING = 2;
    
    /**
     * Set after a left click sends PLANT_SLOT, so that mouseReleased swallows the matching release
     * once and then clears the flag.
     */
    private boolean consumeNextRelease = false;

    /**
     * Recomputed on every frame in renderMainContent and cleared by any non-right click inside the
     * widget. While it is true and the pointer is outside the widget, only the logo icon is drawn.
     */
    private boolean logoMode = false;

    /**
     * A stored 0 counts as "not set" and gives the caller's default. For example, saved 0 with
     * default 40 returns 40, and saved 120 returns 120. A widget really placed at x=0 therefore
     * returns to its default on the next load.
     */
    private static int loadPositionX(int defaultX) {
        int savedX = OverlayConfig.TRAVELERS_GARDEN_X.get();
        return savedX != 0 ? savedX : defaultX; // 0 means use default
    }

    /**
     * The base class gets the release first. Next, a release left pending by a planting click is
     * consumed. After that, any release inside the bounds (edges inclusive) returns true so it
     * does not reach whatever lies beneath; outside releases return false.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Let base handle dragging/pin/expand buttons and context menu
        if (super.mouseReleased(mouseX, mouseY, button)) return true;
        if (consumeNextRelease) {
            consumeNextRelease = false;
            return true;
        }
        // Consume releases anywhere within the widget body to avoid popping out
        int x = getX(); int y = getY(); int w = width; int h = height;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (inside) return true;
        return false;
    }

    private static final int DRAIN_BUTTON_SIZE = 12;

    // Track clicks for harvest removal
    private int[] cropClickCounters = new int[20]; // Max 20 slots (5x4 grid)
    private long[] lastClickTimes = new long[20];
    /**
     * Clicks separated by more than this many milliseconds start the count again; REQUIRED_CLICKS
     * is the count that triggers removal.
     */
    private static final long CLICK_RESET_TIME = 2000; // Reset counter after 2 seconds of no clicks
    private static final int REQUIRED_CLICKS = 3;

    /**
     * Same rule as loadPositionX: a stored 0 selects the supplied default Y.
     */
    private static int loadPositionY(int defaultY) {
        int savedY = OverlayConfig.TRAVELERS_GARDEN_Y.get();
        return savedY != 0 ? savedY : defaultY; // 0 means use default
    }

    /**
     * Counts right clicks per crop slot, and a click on an empty slot zeroes that slot's count.
     * For example, clicks at 0, 800 and 1500 ms count 1, 2 and 3; the third sends REMOVE_PLANT for
     * the slot and zeroes the count. A click at 5000 ms after one at 1500 ms is more than 2000 ms
     * later, so the counter is zeroed before the increment and reads 1.
     */
    private void handleCropRightClick(int slotIndex, boolean hasCrop) {
        if (!hasCrop) {
            // Only track clicks on slots with crops
            cropClickCounters[slotIndex] = 0;
            return;
        }

        long currentTime = System.currentTimeMillis();

        // Check if we need to reset the counter (time expired)
        if (currentTime - lastClickTimes[slotIndex] > CLICK_RESET_TIME) {
            cropClickCounters[slotIndex] = 0;
        }

        // Increment counter
        cropClickCounters[slotIndex]++;
        lastClickTimes[slotIndex] = currentTime;

        // Check if we've reached the required number of clicks
        if (cropClickCounters[slotIndex] >= REQUIRED_CLICKS) {
            // Reset counter
            cropClickCounters[slotIndex] = 0;

            // Send packet to remove crop
            TravelersGardenActionPacket packet = new TravelersGardenActionPacket(
                TravelersGardenActionPacket.Action.REMOVE_PLANT, slotIndex);

            // Removal happens on the server. The slot empties here only once the shell's plant
            // data component is updated and read on a later frame.
            PacketDistributor.sendToServer(packet);
        }
    }

    /**
     * Draws a bar under a planted slot whose length is the click counter over REQUIRED_CLICKS.
     * Nothing is drawn when the counter is 0 or the slot is empty. For example, counter 2 gives
     * 2/3 of 18, so 12 pixels. The counter never shows 3 here because the third click zeroes it at
     * once.
     */
    private void renderClickProgress(GuiGraphics g, int slotX, int slotY, int slotIndex, boolean hasCrop) {
        if (cropClickCounters[slotIndex] > 0 && hasCrop) {
            // Position progress bar below the slot
            int progressBarY = slotY + SLOT_SIZE + 1;
            int progressBarHeight = 2;
            int progressBarWidth = SLOT_SIZE;

            // Ensure progress bar renders above other elements
            g.pose().pushPose();
            // The push, translate and pop keep the z lift local to this bar, so later drawing
            // returns to the caller's depth.
            g.pose().translate(0, 0, 20);

            // Draw progress bar background using theme colors
            g.fill(slotX, progressBarY, slotX + progressBarWidth, progressBarY + progressBarHeight, Theme.panelBorder());

            // Draw progress bar fill
            float progress = (float) cropClickCounters[slotIndex] / REQUIRED_CLICKS;
            int fillWidth = (int) (progressBarWidth * progress);
            if (fillWidth > 0) {
                g.fill(slotX, progressBarY, slotX + fillWidth, progressBarY + progressBarHeight, 0xFFFF6B6B);
            }

            g.pose().popPose();
        }
    }

    /**
     * The position helpers run inside the super call, so a saved position is used before anything
     * else is set. The pin and expansion flags then come from config, and updateDimensions runs
     * last so width and height match the restored expansion state before the first render.
     */
    public TravelersGardenWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.travelers_garden"), font, WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN, menu);
        this.canExpand = true;
        this.isPinned = OverlayConfig.TRAVELERS_GARDEN_PINNED.get();
        this.isExpanded = OverlayConfig.TRAVELERS_GARDEN_EXPANDED.get();
        updateDimensions();
    }

    /**
     * Maps isExpanded to a size. It must run whenever isExpanded changes, as the constructor and
     * toggleExpansion do, or layout and hit tests keep the old size.
     */
    private void updateDimensions() {
        if (isExpanded) {
            this.width = EXPANDED_WIDTH;
            this.height = EXPANDED_HEIGHT;
        } else {
            this.width = COLLAPSED_WIDTH;
            this.height = COLLAPSED_HEIGHT;
        }
    }

    /**
     * Draws three 8x8 buttons right-aligned on the title bar, measured from currentWidth. With
     * width 140, pin starts at x+130, expand at x+120 and the garden toggle at x+110. mouseClicked
     * and both view click handlers use the same offsets for hit testing. Everything sits inside a
     * push lifted 500 in z.
     */
    @Override
    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        int x = getX(), y = getY();

        // Elevate Z-index to ensure buttons render above other UI elements
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0, 0, 500);

        // Garden Toggle Button (on left side)
        int gardenX = x + currentWidth - 24 - 6; // Left of other buttons with some spacing
        int gardenY = y + 2;
        boolean gardenHovered = mouseX >= gardenX && mouseX <= gardenX + 8 &&
                mouseY >= gardenY && mouseY <= gardenY + 8;

        // The toggle's colour is taken from TRAVELERS_GARDEN_ENABLED on every frame, with a second
        // colour pair used while the pointer hovers the button.
        boolean gardenEnabled = OverlayConfig.TRAVELERS_GARDEN_ENABLED.get();
        int buttonColor = gardenEnabled ? 0xFF4CAF50 : 0xFFF44336; // Green if on, red if off
        if (gardenHovered) buttonColor = gardenEnabled ? 0xFF66BB6A : 0xFFFF6B6B; // Brighter when hovered

        guiGraphics.fill(gardenX, gardenY, gardenX + 8, gardenY + 8, buttonColor);

        // Pin button
        int pinX = x + currentWidth - 8 - 2;
        int pinY = y + 2;
        boolean pinHovered = mouseX >= pinX && mouseX <= pinX + 8 && mouseY >= pinY && mouseY <= pinY + 8;
        guiGraphics.fill(pinX, pinY, pinX + 8, pinY + 8, Theme.buttonBg(pinHovered));
        // The pin glyph is built from fill rectangles, and its shape depends on isPinned.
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

        int expandX = x + currentWidth - 8 - 2 - 8 - 2;
        int expandY = y + 2;
        boolean expandHovered = mouseX >= expandX && mouseX <= expandX + 8 && mouseY >= expandY && mouseY <= expandY + 8;
        guiGraphics.fill(expandX, expandY, expandX + 8, expandY + 8, Theme.buttonBg(expandHovered));

        // Draw expand/collapse icon
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(expandX, expandY, 0);
        guiGraphics.pose().scale(0.5f, 0.5f, 1.0f);
        try {
            net.minecraft.resources.ResourceLocation icon = Theme.icon(isExpanded ? "collapse" : "expand");
            guiGraphics.blit(icon, 0, 0, 0, 0, 16, 16, 16, 16);
        } catch (Throwable t) {
            // Fallback
            guiGraphics.pose().popPose();
            // Runs when icon lookup or blit throws. The inner pose is popped, a small arrow of
            // fills pointing by isExpanded is drawn, and the method returns early.
            if (isExpanded) {
                guiGraphics.fill(expandX + 2, expandY + 2, expandX + 6, expandY + 2, 0xFFFFFFFF);
                guiGraphics.fill(expandX + 3, expandY + 1, expandX + 5, expandY + 1, 0xFFFFFFFF);
                guiGraphics.fill(expandX + 4, expandY, expandX + 4, expandY, 0xFFFFFFFF);
            } else {
                guiGraphics.fill(expandX + 2, expandY + 5, expandX + 6, expandY + 5, 0xFFFFFFFF);
                guiGraphics.fill(expandX + 3, expandY + 6, expandX + 5, expandY + 6, 0xFFFFFFFF);
                guiGraphics.fill(expandX + 4, expandY + 7, expandX + 4, expandY + 7, 0xFFFFFFFF);
            }
            return;
        }
        guiGraphics.pose().popPose();

        // Restore Z-index
        guiGraphics.pose().popPose();
    }

    /**
     * The label is chosen from the current image-mode flag, so it names the change that
     * handleContextMenuAction will make next.
     */
    @Override
    protected String getContextMenuLabel() {
        boolean enabled = OverlayConfig.TRAVELERS_GARDEN_USE_IMAGE_MODE.get();
        return enabled
                ? Component.translatable("nomadsshell.ui.disable_image_mode").getString()
                : Component.translatable("nomadsshell.ui.enable_image_mode").getString();
    }

    /**
     * Flips image mode and tries to save. A failed save is ignored, so the new value still applies
     * in memory for this session.
     */
    @Override
    protected void handleContextMenuAction() {
        boolean enabled = OverlayConfig.TRAVELERS_GARDEN_USE_IMAGE_MODE.get();
        OverlayConfig.TRAVELERS_GARDEN_USE_IMAGE_MODE.set(!enabled);
        try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
    }

    /**
     * After the base class flips isPinned, this persists the pin flag together with the current X
     * and Y.
     */
    @Override protected void togglePin(){ super.togglePin(); savePinStateToConfig(); }

    /**
     * The order matters: super flips isExpanded, updateDimensions then resizes to match, and only
     * then is the new flag saved. Skipping the resize would leave every layout calculation on the
     * old width and height.
     */
    @Override
    protected void toggleExpansion() {
        super.toggleExpansion();
        updateDimensions();
        saveExpansionStateToConfig();
    }

    /**
     * Writes the pin flag and the current coordinates in one save. Within this class it is the
     * only place the position is stored, so the saved position is the one at the last pin toggle.
     * Exceptions are swallowed.
     */
    private void savePinStateToConfig() {
        try {
            OverlayConfig.TRAVELERS_GARDEN_PINNED.set(isPinned);
            OverlayConfig.TRAVELERS_GARDEN_X.set(this.getX());
            OverlayConfig.TRAVELERS_GARDEN_Y.set(this.getY());
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {}
    }

    /**
     * Persists only the expansion flag; save failures are ignored.
     */
    private void saveExpansionStateToConfig() {
        try {
            OverlayConfig.TRAVELERS_GARDEN_EXPANDED.set(isExpanded);
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {}
    }

    /**
     * Nothing is drawn here; the expanded layout is drawn by renderMainContent through
     * renderExpandedView.
     */
    @Override protected void renderExpandedContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }

    /**
     * Draws the title bar and controls first, then the panel below, then picks the content. Logo
     * mode needs image mode enabled and an idle timeout from OverlayIdleState for this widget
     * type, and it applies only while the pointer is outside the widget, so hovering shows the
     * full content again.
     */
    @Override
    protected void renderMainContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = width, h = height;

        // Draw semi-transparent titlebar
        g.fill(x, y, x + w, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());
        g.fill(x, y + TITLE_BAR_HEIGHT - 1, x + w, y + TITLE_BAR_HEIGHT, Theme.titleBarBorder());
        // Pin/expand/garden toggle on titlebar
        renderControlButtons(g, mouseX, mouseY, w, h);

        // Content height leaves out the title bar and a pixel on each side: 130 expanded gives
        // 116, and 60 collapsed gives 46.
        int contentX = x + 4;
        int contentY = y + TITLE_BAR_HEIGHT + 1;
        int contentH = h - TITLE_BAR_HEIGHT - 2;

        // Fill rest of panel below titlebar
        g.fill(x, contentY, x + w, contentY + contentH, Theme.panelBg());

        boolean imageEnabled = OverlayConfig.TRAVELERS_GARDEN_USE_IMAGE_MODE.get();
        logoMode = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN);
        boolean hoveredWidget = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (logoMode && !hoveredWidget) {
            renderLogoIcon(g, x, contentY, w, contentH);
        } else {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // Without a local player only the empty panel background stays on screen.
            if (player == null) return;

            // When no worn shell is found, a prompt is drawn in place of the grids.
            ItemStack shell = ShellItem.findWornshell(player);
            if (shell.isEmpty()) {
                g.drawString(font, Component.translatable("nomadsshell.garden.wear_shell").getString(), contentX + 4, contentY + 6, Theme.textOnPanel());
                return;
            }

            if (isExpanded) renderExpandedView(g, mouseX, mouseY, partialTick, shell, contentX, contentY, w, h);
            else renderCollapsedView(g, mouseX, mouseY, partialTick, shell, contentX, contentY, w, h);
        }
    }

    /**
     * Shows at most six harvest slots in a 3x2 grid at a 22 pixel pitch, taking items from
     * TG_HARVEST_BUFFER by index. Slots past the end of the buffer are drawn empty. When the
     * components are missing, the defaults are 5 slots and an empty list. With 8 harvest slots,
     * only the first 6 appear.
     */
    private void renderCollapsedView(GuiGraphics g, int mouseX, int mouseY, float partialTick, ItemStack shell, int contentX, int contentY, int w, int h) {
        int harvestSlots = shell.getOrDefault(ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
        List<ItemStackData> bufferData = shell.getOrDefault(ModDataComponents.TG_HARVEST_BUFFER.get(), new ArrayList<>());

        // Adjust for 6 slots fitting in a 3 (col) x 2 (row) grid
        int cols = 3;
        int rows = 2;
        int maxSlots = cols * rows;
        // Here gridWidth is 3*18+2*4=62 and gridHeight is 2*18+4=40. The collect button therefore
        // sits 70 pixels right of gridX and is centred vertically at gridY+(40-12)/2 = gridY+14.
        // handleCollapsedViewClicks repeats these numbers.
        int gridWidth = cols * SLOT_SIZE + (cols -1) * 4;
        int gridHeight = rows * SLOT_SIZE + (rows -1) * 4;
        int collectBtnW = 48;
        int spacing = 8;

        int gridX = contentX + 4;
        int gridY = contentY + 4;

        // Draw harvest slots
        for (int i = 0; i < Math.min(harvestSlots, maxSlots); i++) {
            int col = i % cols;
            int row = i / cols;
            int sx = gridX + col * (SLOT_SIZE + 4);
            int sy = gridY + row * (SLOT_SIZE + 4);

            drawSlot(g, sx, sy, mouseX, mouseY);
            if (i < bufferData.size()) {
                ItemStack st = bufferData.get(i).toItemStack();
                if (!st.isEmpty()) {
                    g.renderItem(st, sx + 1, sy + 1);
                    g.renderItemDecorations(font, st, sx + 1, sy + 1);
                }
            }
        }

        // Collect All button
        int btnH = 12;
        int collectBtnX = gridX + gridWidth + spacing;
        int collectBtnY = gridY + (gridHeight - btnH) / 2;
        g.fill(collectBtnX, collectBtnY, collectBtnX + collectBtnW, collectBtnY + btnH, Theme.buttonBg(mouseX >= collectBtnX && mouseX <= collectBtnX+collectBtnW && mouseY >= collectBtnY && mouseY <= collectBtnY+btnH));
        g.drawString(font, Component.translatable("nomadsshell.garden.collect").getString(), collectBtnX + 4, collectBtnY + 2, Theme.textOnPanel());
    }

    /**
     * Draws the crop grid on the left, five per row, with a 22 pixel horizontal pitch and a 24
     * pixel vertical pitch that leaves room for bars. The harvest sidebar sits on the right. Both
     * labels share labelY, and both grids start at gridTop.
     */
    private void renderExpandedView(GuiGraphics g, int mouseX, int mouseY, float partialTick, ItemStack shell, int contentX, int contentY, int w, int h) {
        int x = getX();
        int y = getY();
        int maxPlants = shell.getOrDefault(ModDataComponents.TG_PLANT_SLOTS.get(), 5);
        int harvestSlots = shell.getOrDefault(ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
        List<CompoundTag> plants = shell.getOrDefault(ModDataComponents.TG_PLANTS.get(), new ArrayList<>());
        List<ItemStackData> bufferData = shell.getOrDefault(ModDataComponents.TG_HARVEST_BUFFER.get(), new ArrayList<>());

        // Calculate aligned Y positions for both columns (plants and harvests)
        int labelY = contentY + LABEL_TOP_PADDING;
        // gridTop works out to contentY + 6 + lineHeight + 2. mouseClicked and
        // handleExpandedViewClicks write this sum out themselves, so changing either padding
        // constant means updating them too.
        int slotsTopY = labelY + font.lineHeight + SLOTS_TOP_PADDING;
        int gridTop = slotsTopY;
        int gridLeft = contentX + 6; // Add padding from widget edge

        int gridCols = 5;
        int gridRows = 4; // show up to 20 slots
        int slotSpacing = 22;

        int sidebarPadding = 16; // Fixed padding from right edge of widget

        // Harvest grid is right-aligned against the widget's right edge
        int physicalRightmostSlotLeftX = x + w - sidebarPadding - SLOT_SIZE;
        int baseHarvestX;
        int cols2 = (harvestSlots >= 5) ? 2 : 1;
        if (cols2 == 1) {
            baseHarvestX = physicalRightmostSlotLeftX - 9 - 2;
        } else {
            baseHarvestX = physicalRightmostSlotLeftX - 22;
        }
        
        // Vertical balancing: use gridTop as baseline for both grids
        int sidebarTop = gridTop; 
        g.drawString(font, Component.translatable("nomadsshell.garden.crops").getString(), gridLeft, labelY, Theme.textOnPanel());
        
        // Draw crop slots
        for (int i = 0; i < maxPlants; i++) {
            int col = i % gridCols; int row = i / gridCols;
            int sx = gridLeft + col * slotSpacing; int sy = gridTop + row * 24; // added extra space for progress bar
            drawSlot(g, sx, sy, mouseX, mouseY);
            // A slot counts as planted only when its tag exists and holds cropId. Indices past the
            // plant list, or tags without the key, take the empty branch that shows a hover
            // tooltip.
            boolean hasCrop = i < plants.size() && plants.get(i).contains("cropId");
            renderClickProgress(g, sx, sy, i, hasCrop);
            CompoundTag tag = i < plants.size() ? plants.get(i) : null;
            if (tag != null && tag.contains("cropId")) {
                String cropId = tag.getString("cropId");
                // An id that fails to parse, or that resolves to air, draws no icon, but the
                // growth bar below is still drawn from the tag.
                var rl = net.minecraft.resources.ResourceLocation.tryParse(cropId);
                if (rl != null) {
                    var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
                    if (item != null && item != net.minecraft.world.item.Items.AIR) {
                        ItemStack stack = new ItemStack(item);
                        g.renderItem(stack, sx + 1, sy + 1);
                    }
                }
                int progress = tag.getInt("progress");
                // Starts from the default target and tries a static calculateGrowthTime lookup by
                // reflection. Any failure, including the class being absent, keeps the default.
                // This is the same logic as estimateTargetTicks.
                int target = 14880;
                try {
                    Class<?> configClass = Class.forName("com.gallefen.travelersgarden.Config");
                    java.lang.reflect.Method calculateGrowthTimeMethod = configClass.getMethod("calculateGrowthTime", String.class);
                    target = (Integer) calculateGrowthTimeMethod.invoke(null, cropId);
                } catch (Exception ignored) {}
                // Slight speed preview based on speed bonus
                int speedBonus = shell.getOrDefault(ModDataComponents.TG_SPEED_BONUS.get(), 0);
                // The speed bonus is a percentage cut to the target, limited to at least 10% of it
                // and at least 20 ticks. For example, bonus 25 gives 0.75, so 14880 becomes 11160,
                // and progress 5580 gives 0.5, so 9 of 18 pixels. A bonus of 95 would give 0.05
                // and is clamped to 0.1.
                double multiplier = Math.max(0.1, 1.0 - (speedBonus / 100.0));
                int effectiveTarget = Math.max(20, (int) Math.round(target * multiplier));
                float progressPercent = Math.min(1.0f, (float) progress / effectiveTarget);
                int barWidth = (int) (SLOT_SIZE * progressPercent);
                int by = sy + SLOT_SIZE;
                g.pose().pushPose();
                g.pose().translate(0, 0, 10);
                g.fill(sx, by, sx + SLOT_SIZE, by + 2, Theme.panelBorder());
                // When progress is above 0 but the bar rounds down to 0 pixels, a one-pixel sliver
                // still shows that growth has started.
                if (barWidth > 0) g.fill(sx, by, sx + barWidth, by + 2, 0xFF6BBF59);
                else if (progress > 0) g.fill(sx, by, sx + 1, by + 2, 0xFF6BBF59);
                g.pose().popPose();
            } else if (inside(sx, sy, SLOT_SIZE, SLOT_SIZE, mouseX, mouseY)) {
                drawTooltip(g, "Place a valid seed here", mouseX, mouseY);
            }
        }
        
        // Draw harvest slots
        for (int i = 0; i < harvestSlots; i++) {
            int col = cols2 == 2 ? i % 2 : 0; 
            int row = cols2 == 2 ? i / 2 : i;
            int sx = baseHarvestX + col * slotSpacing; 
            int sy = sidebarTop + row * 22; // standard 18 + 4 spacing
            drawSlot(g, sx, sy, mouseX, mouseY);
            if (i < bufferData.size()) {
                ItemStack st = bufferData.get(i).toItemStack();
                if (!st.isEmpty()) { 
                    g.renderItem(st, sx + 1, sy + 1); 
                    g.renderItemDecorations(font, st, sx + 1, sy + 1); 
                }
            }
        }
        
        // Bottom edge of the last harvest row. With 5 slots in two columns there are ceil(2.5)=3
        // rows, so the edge is sidebarTop+2*22+18 = sidebarTop+62, and the take-all button sits 6
        // pixels below it.
        int harvestAreaBottomY = sidebarTop + ((int)Math.ceil((double)harvestSlots / cols2) - 1) * 22 + 18;
        g.drawString(font, Component.translatable("nomadsshell.garden.harvests").getString(), baseHarvestX, labelY, Theme.textOnPanel());
        // Two columns span 18+22=40 pixels. The button pair is 48+4+12=64 wide and centred on that
        // span, so takeAllBtnX = baseHarvestX+20-32 = baseHarvestX-12.
        int harvestAreaWidth = cols2 == 2 ? 40 : 18; // 18 + 22 spacing
        int harvestAreaMidX = baseHarvestX + harvestAreaWidth / 2;
        int takeAllBtnW = 48; int btnH = 12;
        int autoPushBtnW = 12; int autoPushBtnH = 12;
        int takeAllBtnX = harvestAreaMidX - (takeAllBtnW + 4 + autoPushBtnW) / 2;
        int takeAllBtnY = harvestAreaBottomY + 6;
        g.fill(takeAllBtnX, takeAllBtnY, takeAllBtnX + takeAllBtnW, takeAllBtnY + btnH, Theme.buttonBg(mouseX >= takeAllBtnX && mouseX <= takeAllBtnX + takeAllBtnW && mouseY >= takeAllBtnY && mouseY <= takeAllBtnY + btnH));
        g.drawString(font, Component.translatable("nomadsshell.garden.take_all").getString(), takeAllBtnX + 4, takeAllBtnY + 2, Theme.textOnPanel());
        
        // Check if Auto Push button should be rendered (Tier 3+)
        int currentTierLevel = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN, shell).getLevel();
        if (currentTierLevel >= 3) {
            int autoPushBtnX = takeAllBtnX + takeAllBtnW + 4;
            int autoPushBtnY = takeAllBtnY;
            g.fill(autoPushBtnX, autoPushBtnY, autoPushBtnX + autoPushBtnW, autoPushBtnY + autoPushBtnH, Theme.buttonBg(mouseX >= autoPushBtnX && mouseX <= autoPushBtnX + autoPushBtnW && mouseY >= autoPushBtnY && mouseY <= autoPushBtnY + autoPushBtnH));
            int iconX = autoPushBtnX + 2; int iconY = autoPushBtnY + 2;
            int iconW = autoPushBtnW - 4; int iconH = autoPushBtnH - 4;
            g.fill(iconX, iconY + iconH/2 - 1, iconX + 3, iconY + iconH/2 + 1, Theme.textOnPanel());
            g.fill(iconX + 3, iconY + iconH/2 - 1, iconX + 5, iconY + iconH/2 + 1, Theme.textOnPanel());
            g.fill(iconX + 5, iconY, iconX + iconW, iconY + iconH, Theme.panelBorder());
            g.fill(iconX + 6, iconY + 1, iconX + iconW - 1, iconY + iconH - 1, Theme.panelBg());
            if (mouseX >= autoPushBtnX && mouseX <= autoPushBtnX + autoPushBtnW && mouseY >= autoPushBtnY && mouseY <= autoPushBtnY + autoPushBtnH) {
                // The tooltip reflects TG_AUTO_PUSH_ENABLED on the shell and reads OFF when the
                // component is missing.
                boolean autoPushEnabled = shell.getOrDefault(ModDataComponents.TG_AUTO_PUSH_ENABLED.get(), false);
                String tooltipText = autoPushEnabled ? "Auto Push: ON" : "Auto Push: OFF";
                drawTooltip(g, tooltipText, mouseX, mouseY);
            }
        } else {
            if (mouseX >= takeAllBtnX + takeAllBtnW + 4 && mouseX <= takeAllBtnX + takeAllBtnW + 4 + 12 && mouseY >= takeAllBtnY && mouseY <= takeAllBtnY + 12) {
                drawTooltip(g, "Auto Push unlocked at Tier 3", mouseX, mouseY);
            }
        }
    }

    /**
     * Checks run in this order. An inactive widget returns false. The garden toggle is tested
     * next, for any mouse button. Right clicks go to crop-removal counting in the expanded view,
     * or else to the base class. Any other click outside returns false. Inside, the click records
     * an interaction, leaves logo mode and is passed to the handler for the current view. When
     * getshellStack returns an empty stack, the click is still consumed.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isActive()) return false;
        int x = getX(), y = getY(), w = width, h = height;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;

        // Handle Garden Toggle Button click
        int gardenX = x + w - 24 - 6;
        int gardenY = y + 2;
        if (mouseX >= gardenX && mouseX <= gardenX + 8 && mouseY >= gardenY && mouseY <= gardenY + 8) {
            boolean currentState = OverlayConfig.TRAVELERS_GARDEN_ENABLED.get();
            OverlayConfig.TRAVELERS_GARDEN_ENABLED.set(!currentState);
            // A failed save is ignored; the flipped flag still applies in memory.
            try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
            return true;
        }

        if (button == 1) { // Right click
            if (!inside) return false;

            // Only handle crop removal in expanded view
            if (isExpanded) {
                ItemStack shellStack = getshellStack();
                if (!shellStack.isEmpty()) {

                    int maxPlants = shellStack.getOrDefault(ModDataComponents.TG_PLANT_SLOTS.get(), 5);
                    int contentX = x + 4, contentY = y + TITLE_BAR_HEIGHT + 1, gridLeft = contentX + 6, gridTop = contentY + 6 + font.lineHeight + 2;
                    int gridCols = 5, gridRows = 4;
                    int gridWidth = gridCols * SLOT_SIZE + (gridCols - 1) * 4;
                    // The crop hit area is 106 pixels wide and 90 tall from gridTop. The cell
                    // comes from dividing by 22 and clamping to columns 0..4 and rows 0..3. For
                    // example, relX 50 and relY 30 give column 2, row 1, so slot 7. Only slots
                    // below TG_PLANT_SLOTS (default 5) react.
                    int gridHeight = gridRows * SLOT_SIZE + (gridRows - 1) * 6;

                    if (mouseX >= gridLeft && mouseX <= gridLeft + gridWidth && mouseY >= gridTop && mouseY <= gridTop + gridHeight) {
                        int relX = (int) (mouseX - gridLeft);
                        int relY = (int) (mouseY - gridTop);
                        int col = Math.min(gridCols - 1, Math.max(0, relX / 22));
                        int row = Math.min(gridRows - 1, Math.max(0, relY / 22));
                        int slot = row * gridCols + col;

                        if (slot >= 0 && slot < maxPlants) {
                            List<CompoundTag> plants = shellStack.getOrDefault(ModDataComponents.TG_PLANTS.get(), new ArrayList<>());
                            boolean hasCrop = slot < plants.size() && plants.get(slot).contains("cropId");

                            handleCropRightClick(slot, hasCrop);
                            return true;
                        }
                    }
                }
            }
            // Right clicks not claimed by the crop grid, and all right clicks in the collapsed
            // view, go to the base handler.
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (!inside) return false;
        // Every non-right click inside counts as activity for the idle timer and leaves logo mode
        // at once, before the shell is checked.
        OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN);
        logoMode = false;

        ItemStack shellStack = getshellStack();
        if (shellStack.isEmpty()) return true;

        if (!isExpanded) { // Collapsed
            return handleCollapsedViewClicks(mouseX, mouseY, button, shellStack);
        }

        // Expanded
        return handleExpandedViewClicks(mouseX, mouseY, button, shellStack);
    }

    /**
     * Scrolls inside the bounds are consumed even though nothing here scrolls; outside scrolls
     * return false.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isActive()) return false;
        int x = getX(), y = getY(), w = width, h = height;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (!inside) return false;
        // Consume scroll to prevent background UI from scrolling
        return true;
    }

    /**
     * An active drag, or a press on the title bar, goes to the base class, which moves the panel.
     * A drag inside the body is consumed without moving anything, and a drag outside is passed to
     * the base class.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!isActive()) return false;
        int x = getX(), y = getY(), w = width, h = height;
        if (isDragging() || (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w)) {
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            // Do not move when dragging inside body
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * In the collapsed view only button 0 is handled; other buttons return false. Title-bar clicks
     * hit the expand button or go to the base class. Body clicks are tested against the same
     * collect button and 3x2 slot layout that renderCollapsedView draws.
     */
    private boolean handleCollapsedViewClicks(double mouseX, double mouseY, int button, ItemStack shell) {
        if (button != 0) return false; // only left-click in collapsed mode

        int x = getX(), y = getY(), w = width, h = height;

        // Title bar interactions: allow expand/collapse button and fall back to base for dragging
        if (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT) {
            int expandX = x + w - 8 - 2 - 8 - 2;
            int expandY = y + 2;
            if (mouseX >= expandX && mouseX <= expandX + 8 && mouseY >= expandY && mouseY <= expandY + 8) {
                toggleExpansion();
                return true;
            }
            // Let base handle dragging/pin/context menu
            if (super.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            return false;
        }

        int contentX = x + 4, contentY = y + TITLE_BAR_HEIGHT + 1;

        int harvestSlots = shell.getOrDefault(ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
        List<ItemStackData> bufferData = shell.getOrDefault(ModDataComponents.TG_HARVEST_BUFFER.get(), new ArrayList<>());

        // Adjust for 6 slots fitting in a 3x2 grid
        int cols = 3;
        int rows = 2;
        int maxSlots = cols * rows;
        int gridWidth = cols * SLOT_SIZE + (cols - 1) * 4;
        int gridHeight = rows * SLOT_SIZE + (rows - 1) * 4;
        int collectBtnW = 48;
        int spacing = 8;

        int gridX = contentX + 4;
        int gridY = contentY + 4;

        int btnH = 12;
        int collectBtnX = gridX + gridWidth + spacing;
        int collectBtnY = gridY + (gridHeight - btnH) / 2;

        if (mouseX >= collectBtnX && mouseX <= collectBtnX + collectBtnW && mouseY >= collectBtnY && mouseY <= collectBtnY + btnH) {
            // TAKE_ALL_BUFFER targets no single slot, so -1 is sent as the index.
            TravelersGardenActionPacket packet = new TravelersGardenActionPacket(TravelersGardenActionPacket.Action.TAKE_ALL_BUFFER, -1);
            PacketDistributor.sendToServer(packet); return true;
        }
        // Click individual buffer slot to extract (Shift = backpack)
        int slotsToShow = Math.min(harvestSlots, maxSlots);
        for (int i = 0; i < slotsToShow; i++) {
            int col = i % cols; int row = i / cols;
            int slotX = gridX + col * 22;
            int slotY = gridY + row * 22;
            if (mouseX >= slotX && mouseX <= slotX + SLOT_SIZE && mouseY >= slotY && mouseY <= slotY + SLOT_SIZE) {
                // Shift = to backpack
                if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), InputConstants.KEY_LSHIFT)) {
                    TravelersGardenActionPacket packet = new TravelersGardenActionPacket(TravelersGardenActionPacket.Action.MOVE_BUFFER_TO_BACKPACK, i);
                    PacketDistributor.sendToServer(packet);
                } else {
                    // Regular click - take to cursor
                    TravelersGardenActionPacket packet = new TravelersGardenActionPacket(TravelersGardenActionPacket.Action.TAKE_BUFFER_SLOT, i);
                    PacketDistributor.sendToServer(packet);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Title-bar clicks behave as in the collapsed view. In the body, only button 0 acts, tested in
     * this order: crop grid, harvest slots, take-all, then the auto-push spot. Returns false when
     * nothing is hit.
     */
    private boolean handleExpandedViewClicks(double mouseX, double mouseY, int button, ItemStack shell) {
        int x = getX(), y = getY(), w = width;

        // Title bar interactions: allow expand/collapse button and fall back to base for dragging
        if (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT) {
            int expandX = x + w - 8 - 2 - 8 - 2;
            int expandY = y + 2;
            if (mouseX >= expandX && mouseX <= expandX + 8 && mouseY >= expandY && mouseY <= expandY + 8) {
                toggleExpansion();
                return true;
            }
            // Let base handle dragging/pin/context menu
            if (super.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            return false;
        }
        if (button == 0) {
            int maxPlants = shell.getOrDefault(ModDataComponents.TG_PLANT_SLOTS.get(), 5); int harvestSlots = shell.getOrDefault(ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
            int contentX = x + 4;
            int contentY = y + TITLE_BAR_HEIGHT + 1;
            int gridLeft = contentX + 6;
            int gridTop = contentY + 6 + font.lineHeight + 2;
            int gridCols = 5; int gridRows = 4;
            
            // Crop slots
            int gridWidth = gridCols * SLOT_SIZE + (gridCols - 1) * 4;
            int gridHeight = gridRows * SLOT_SIZE + (gridRows - 1) * 6;
            if (mouseX >= gridLeft && mouseX <= gridLeft + gridWidth && mouseY >= gridTop && mouseY <= gridTop + gridHeight) {
                int relX = (int) (mouseX - gridLeft); int relY = (int) (mouseY - gridTop);
                int col = Math.min(gridCols - 1, Math.max(0, relX / 22));
                int row = Math.min(gridRows - 1, Math.max(0, relY / 22));
                int slot = row * gridCols + col;
                if (slot >= 0 && slot < maxPlants) {
                    // A planting click also sets consumeNextRelease, so the release that follows
                    // is swallowed in mouseReleased.
                    if (button == 0) { PacketDistributor.sendToServer(new TravelersGardenActionPacket(TravelersGardenActionPacket.Action.PLANT_SLOT, slot)); consumeNextRelease = true; }
                    else if (button == 1) {
                        List<CompoundTag> plants = shell.getOrDefault(ModDataComponents.TG_PLANTS.get(), new ArrayList<>());
                        boolean hasCrop = slot < plants.size() && plants.get(slot).contains("cropId");
                        handleCropRightClick(slot, hasCrop);
                    }
                    return true;
                }
            }
            // Replicate the rendering layout from renderExpandedView
            int sidebarPadding = 16;
            int sidebarLabelY = contentY + 6 + font.lineHeight + 2;
            int sidebarTop = sidebarLabelY; 
            
            int cols2 = (harvestSlots >= 5) ? 2 : 1;
            int baseHarvestX;
            if (cols2 == 1) {
                baseHarvestX = x + w - sidebarPadding - SLOT_SIZE - 9 - 2;
            } else {
                baseHarvestX = x + w - sidebarPadding - (SLOT_SIZE * 2) - 4;
            }
            
            // Right-side harvest slots clicking
            for (int i = 0; i < harvestSlots; i++) {
                int col = cols2 == 2 ? (i % 2) : 0;
                int row = cols2 == 2 ? (i / 2) : i;
                int sx = baseHarvestX + col * 22;
                int sy = sidebarTop + row * 22;
                if (mouseX >= sx && mouseX <= sx + 18 && mouseY >= sy && mouseY <= sy + 18) {
                    if (InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), InputConstants.KEY_LSHIFT)) {
                        TravelersGardenActionPacket packet = new TravelersGardenActionPacket(TravelersGardenActionPacket.Action.MOVE_BUFFER_TO_BACKPACK, i);
                        PacketDistributor.sendToServer(packet);
                    } else {
                        TravelersGardenActionPacket packet = new TravelersGardenActionPacket(TravelersGardenActionPacket.Action.TAKE_BUFFER_SLOT, i);
                        PacketDistributor.sendToServer(packet);
                    }
                    return true;
                }
            }
            
            int takeAllBtnW = 48; int btnH = 12;
            int harvestAreaWidth = cols2 == 2 ? 40 : 18;
            int harvestAreaMidX = baseHarvestX + harvestAreaWidth / 2;
            // The same centring as in rendering: with two columns this gives baseHarvestX-12.
            int takeAllBtnX = harvestAreaMidX - (takeAllBtnW + 4 + 12) / 2; // 12 for autoPushBtnW
            int harvestAreaBottomY = sidebarTop + ((int)Math.ceil((double)harvestSlots / cols2) - 1) * 22 + 18;
            int takeAllBtnY = harvestAreaBottomY + 6;

            if (mouseX >= takeAllBtnX && mouseX <= takeAllBtnX + takeAllBtnW && mouseY >= takeAllBtnY && mouseY <= takeAllBtnY + btnH) { TravelersGardenActionPacket packet = new TravelersGardenActionPacket(TravelersGardenActionPacket.Action.TAKE_ALL_BUFFER, -1); PacketDistributor.sendToServer(packet); return true; }
            int autoPushBtnW = 12; int autoPushBtnH = 12;
            int autoPushBtnX = takeAllBtnX + takeAllBtnW + 4;
            int autoPushBtnY = takeAllBtnY;
            // Sends TOGGLE_AUTO_PUSH. The resulting state comes back through the shell's
            // TG_AUTO_PUSH_ENABLED component, which the hover tooltip reads.
            if (mouseX >= autoPushBtnX && mouseX <= autoPushBtnX + autoPushBtnW && mouseY >= autoPushBtnY && mouseY <= autoPushBtnY + autoPushBtnH) {
                TravelersGardenActionPacket packet = new TravelersGardenActionPacket(TravelersGardenActionPacket.Action.TOGGLE_AUTO_PUSH, -1);
                PacketDistributor.sendToServer(packet);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the fill and outline, then a translucent hover overlay whose colour depends on
     * Theme.isLight(), so the hover stays visible on both light and dark themes.
     */
    private void drawSlot(GuiGraphics g, int x, int y, int mx, int my) {
        g.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, Theme.slotFill());
        g.renderOutline(x, y, SLOT_SIZE, SLOT_SIZE, Theme.slotBorder());
        if (inside(x, y, SLOT_SIZE, SLOT_SIZE, mx, my)) {
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            g.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, hoverOverlay);
        }
    }

    /**
     * Both edges are inclusive, so an 18 pixel slot reacts over 19 pixels; the inline hit tests
     * elsewhere use the same inclusive form.
     */
    private static boolean inside(int x, int y, int w, int h, int mx, int my) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * Resolves an id to the item's localized name. It returns the raw id when the id does not
     * parse, resolves to air, or anything throws.
     */
    private String getItemDisplayName(String itemId) {
        try {
            net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(itemId);
            if (rl == null) return itemId;

            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
            if (item == null || item == net.minecraft.world.item.Items.AIR) return itemId;

            // Get the display name from the item
            return item.getDescription().getString();
        } catch (Exception e) {
            return itemId; // Fallback to original ID if anything fails
        }
    }

    /**
     * Passing null to invoke calls calculateGrowthTime as a static method. Any reflective failure,
     * or a null result failing the unboxing cast, keeps the default target.
     */
    private int estimateTargetTicks(String cropId, ItemStack shell) {
        int target = 14880;
        try {
            // Try to get config value via reflection if Travelers Garden is available
            Class<?> configClass = Class.forName("com.gallefen.travelersgarden.Config");
            java.lang.reflect.Method calculateGrowthTimeMethod = configClass.getMethod("calculateGrowthTime", String.class);
            target = (Integer) calculateGrowthTimeMethod.invoke(null, cropId);
        } catch (Exception ignored) {
            // Fallback to default
        }
        return target;
    }

    /**
     * The box starts 8 pixels right of and 12 pixels above the given point, is as wide as the text
     * plus 6 and is 12 tall. It is lifted 100 in z inside its own push, and the text is drawn
     * without a shadow.
     */
    private void drawTooltip(GuiGraphics g, String text, int x, int y) {
        // Elevate Z-index above other GUI elements
        com.mojang.blaze3d.vertex.PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(0, 0, 100);
        int w = font.width(text) + 6;
        int bx = x + 8, by = y - 12;
        g.fill(bx, by, bx + w, by + 12, Theme.overlayDim());
        g.renderOutline(bx, by, w, 12, Theme.slotBorder());
        g.drawString(font, text, bx + 3, by + 2, 0xFFFFFFFF, false);
        pose.popPose();
    }

    /**
     * Centres a 16 pixel icon in the content area. For example, width 140 and contentH 46 put it
     * at x+62 and contentY+15.
     */
    private void renderLogoIcon(GuiGraphics guiGraphics, int x, int contentY, int currentWidth, int currentHeight) {
        int iconSize = 16;
        int iconX = x + (currentWidth - iconSize) / 2;
        int iconY = contentY + (currentHeight - iconSize) / 2;
        guiGraphics.blit(Theme.icon("tgarden"), iconX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize);
    }
}
