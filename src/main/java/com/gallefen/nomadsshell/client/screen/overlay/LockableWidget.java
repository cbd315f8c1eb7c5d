package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.PurchaseWidgetPacket;
import com.gallefen.nomadsshell.util.InventoryUtils;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Overlay widget that stays locked until WidgetUnlockSystem reports its type as unlocked for the
 * worn shell stack. While locked it draws a 36x36 facia with a lock icon and routes clicks to a
 * purchase panel or a centred unlock dialog instead of the subclass.
 */
public abstract class LockableWidget extends OverlayWidget {

    protected final WidgetUnlockSystem.WidgetType widgetType;
    protected final IShellMenu menu;
    protected boolean showPurchaseInterface = false;
    protected boolean showUnlockDialog = false;

    public LockableWidget(int x, int y, Component message, Font font,
                          WidgetUnlockSystem.WidgetType widgetType, IShellMenu menu) {
        super(x, y, message, font);
        this.widgetType = widgetType;
        this.menu = menu;
    }

    /**
     * Returns EMPTY unless the menu has a shell container and a client player exists, which keeps
     * the widget locked in those cases.
     */
    protected ItemStack getshellStack() {
        if (menu != null && menu.getshellContainer() != null) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                return ShellItem.findWornshell(mc.player);
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        ItemStack shellStack = getshellStack();

        if (WidgetUnlockSystem.isUnlocked(widgetType, shellStack)) {
            // Render the actual unlocked widget
            super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
        } else {
            // Render locked state
            renderLockedState(guiGraphics, mouseX, mouseY, partialTick);
        }

        // Render unlock dialog on top if active
        if (showUnlockDialog) {
            renderUnlockDialog(guiGraphics, mouseX, mouseY);
        }
    }

    protected void renderLockedState(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        // Always use 36x36 for main button area
        int currentWidth = 36;
        // Only the expanded flag is read here; the facia itself is always drawn at 36x36, and the
        // expanded area is drawn separately by renderPurchaseInterface.
        int currentHeight = showPurchaseInterface ? calculateDynamicHeight() : 36;
        // Draw background with tab sticking out
        drawLockedBackground(guiGraphics, currentWidth, 36);
        int lockX = x + 10; // facia center
        int lockY = y + 10; // facia center
        drawLockIcon(guiGraphics, lockX, lockY);
        // Expanded area interface
        if (showPurchaseInterface) {
            renderPurchaseInterface(guiGraphics, mouseX, mouseY, partialTick);
        }
        // Expander button always on top
        guiGraphics.pose().pushPose();
        // Pushed above the purchase panel's z of 1000 so that the expander button stays drawn over
        // the open panel.
        guiGraphics.pose().translate(0.0F, 0.0F, 1100.0F); // very high z
        renderLockedControlButtons(guiGraphics, mouseX, mouseY, currentWidth, 36);
        guiGraphics.pose().popPose();
    }

    // Background with tabs sticking out for the trash bin
    protected void drawLockedBackground(GuiGraphics guiGraphics, int currentWidth, int currentHeight) {
        int x = getX();
        int y = getY();
        // Filled, then the border is filled over it, then the content area is filled again.
        // Repainting the inner area after the 1px-larger border leaves only a 1px outline visible.
        guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, 0xFF1A1A1A);
        guiGraphics.fill(x - 1, y - 1, x + currentWidth + 1, y + currentHeight + 1, 0xFF8B4444);
        guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, 0xFF1A1A1A); // content area
        // Draw the tab section for trash
        if (widgetType == WidgetUnlockSystem.WidgetType.TRASH_BIN) {
            // Left tab
            guiGraphics.fill(x - 3, y + 2, x - 1, y + 8, 0xFF8B4444);
            // The darker inset fills the tab interior so each tab reads as an outlined ear.
            guiGraphics.fill(x - 2, y + 3, x - 1, y + 7, 0xFF1A1A1A);
            // Right tab
            int rightEarX = x + currentWidth + 1;
            guiGraphics.fill(rightEarX, y + 2, rightEarX + 2, y + 8, 0xFF8B4444);
            guiGraphics.fill(rightEarX, y + 3, rightEarX + 1, y + 7, 0xFF1A1A1A);
        }
    }

    // Lock icon drawn in the middle of the facia content area
    protected void drawLockIcon(GuiGraphics guiGraphics, int x, int y) {
        int lockColor = 0xFFAA4444;
        // Body and shackle (U shape)
        guiGraphics.fill(x + 4, y + 8, x + 12, y + 14, lockColor);    // bottom
        guiGraphics.fill(x + 6, y + 4, x + 7, y + 8, lockColor);      // left
        guiGraphics.fill(x + 9, y + 4, x + 10, y + 8, lockColor);     // right
        guiGraphics.fill(x + 6, y + 4, x + 10, y + 5, lockColor);     // top
        // Keyhole
        guiGraphics.fill(x + 7, y + 10, x + 9, y + 12, 0xFF1A1A1A);
    }

    /**
     * Total locked height when expanded: the 36px facia plus the panel content. Example: a
     * non-trash, non-furnace type with a 2-line description and 3 requirements gives
     * 8+10+(20+2)+12+30+4+12 = 98, so the result is 134.
     */
    protected int calculateDynamicHeight() {
        int contentHeight = 8; // Top padding only

        // Widget name (1 line)
        contentHeight += 10;

        // Trash warning (if applicable)
        if (widgetType == WidgetUnlockSystem.WidgetType.TRASH_BIN) {
            contentHeight += 10; // warning line
        }

        // Furnace info (if applicable)
        if (widgetType == WidgetUnlockSystem.WidgetType.FURNACE) {
            contentHeight += 10; // furnace warning line
        }

        // Description (wrapped on multiple lines)
        String desc = widgetType.getDescription();
        if (desc != null && !desc.trim().isEmpty()) {
            // Calculate how many lines the description will need
            String[] words = desc.split(" ");
            String currentLine = "";
            // A fixed 140 is used here, while renderPurchaseInterface wraps at expandedWidth - 12.
            // When those widths differ, the panel height and the drawn line count can disagree.
            int maxLineWidth = 140; // Conservative width for description wrapping
            int descLines = 0;

            for (String word : words) {
                String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
                // The non-empty check keeps a single word wider than the limit from producing an
                // empty line. That word is kept on its own line even though it overflows.
                if (font.width(testLine) > maxLineWidth && !currentLine.isEmpty()) {
                    descLines++;
                    currentLine = word;
                } else {
                    currentLine = testLine;
                }
            }
            if (!currentLine.isEmpty()) {
                descLines++;
            }
            contentHeight += descLines * 10;
            contentHeight += 2; // spacing after description
        }

        // Status line
        contentHeight += 10;
        contentHeight += 2; // spacing after status line

        // Each requirement item (requirements.size() lines)
        contentHeight += widgetType.getRequirements().size() * 10;
        contentHeight += 4; // spacing before button

        // Buy button (12 pixels)
        contentHeight += 12;

        return 36 + contentHeight; // 36 for collapsed facia, + content height
    }

    /**
     * Panel width is the widest content line plus 8px padding, clamped to the range 36 to 200. A
     * wrapped description line is measured at the fixed 140 wrap width.
     */
    protected int calculateDynamicWidth() {
        int maxWidth = 36; // Start with collapsed width

        // Check widget name width
        String name = widgetType.getDisplayName();
        maxWidth = Math.max(maxWidth, font.width(name) + 8);

        // Check warning text width if applicable
        if (widgetType == WidgetUnlockSystem.WidgetType.TRASH_BIN) {
            String trashWarning = "Things that put here gone forever!";
            maxWidth = Math.max(maxWidth, font.width(trashWarning) + 8);
        }

        // Check furnace info width if applicable
        if (widgetType == WidgetUnlockSystem.WidgetType.FURNACE) {
            String furnaceInfo = "Put smeltable items on top, fuel on bottom!";
            maxWidth = Math.max(maxWidth, font.width(furnaceInfo) + 8);
        }

        // Check description width with word wrapping
        String desc = widgetType.getDescription();
        if (desc != null && !desc.trim().isEmpty()) {
            // Calculate the widest line when description wraps
            String[] words = desc.split(" ");
            String currentLine = "";
            int maxLineWidth = 140; // Set a reasonable max width for description

            for (String word : words) {
                String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
                // Unlike the render loop, a first word wider than the limit is not measured here.
                // It is carried into currentLine and counted after the loop.
                if (font.width(testLine) > maxLineWidth) {
                    if (!currentLine.isEmpty()) {
                        maxWidth = Math.max(maxWidth, font.width(currentLine) + 8);
                    }
                    currentLine = word;
                } else {
                    currentLine = testLine;
                }
            }
            if (!currentLine.isEmpty()) {
                maxWidth = Math.max(maxWidth, font.width(currentLine) + 8);
            }
        }

        // Check each requirement item width
        for (WidgetUnlockSystem.ItemRequirement req : widgetType.getRequirements()) {
            ItemStack itemStack = req.getItemStack();
            String itemName = itemStack.getHoverName().getString();
            // Account for the count display: "Nx item_name (0/N)"
            String itemText = req.getCount() + "x " + itemName + " (0/" + req.getCount() + ")";
            maxWidth = Math.max(maxWidth, font.width(itemText) + 8);
        }

        // Check buy button text width
        String buyText = Component.translatable("nomadsshell.ui.unlock").getString() + "!";
        String needText = Component.translatable("nomadsshell.ui.need_items").getString();
        // The button text switches between the two labels, so the wider of the two is reserved to
        // keep the panel width stable.
        int buyButtonWidth = Math.max(font.width(buyText), font.width(needText)) + 12; // padding for all-purpose width
        maxWidth = Math.max(maxWidth, buyButtonWidth);

        // Set reasonable bounds
        return Math.max(36, Math.min(maxWidth, 200));
    }

    /**
     * Draws the expanded panel under the facia at z 1000. Content is laid out top-down at 10px per
     * line; handleLockedClick recomputes the same offsets to hit-test the buy button.
     */
    protected void renderPurchaseInterface(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();

        int expandedAreaX = x;
        int expandedAreaY = y + 36; // Below collapsed facia
        int expandedWidth = calculateDynamicWidth();
        int dynamicHeight = calculateDynamicHeight();
        int expandedHeight = dynamicHeight - 36; // Content height only

        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0F, 0.0F, 1000.0F);

        // Drop shadow
        guiGraphics.fill(expandedAreaX - 5, expandedAreaY - 5, expandedAreaX + expandedWidth + 5, expandedAreaY + expandedHeight + 5, 0x80000000);

        // Outer border
        guiGraphics.fill(expandedAreaX, expandedAreaY, expandedAreaX + expandedWidth, expandedAreaY + expandedHeight, 0xFF2A2A2A);
        guiGraphics.fill(expandedAreaX - 1, expandedAreaY - 1, expandedAreaX + expandedWidth + 1, expandedAreaY + expandedHeight + 1, 0xFFAA5555); // Red border
        guiGraphics.fill(expandedAreaX, expandedAreaY, expandedAreaX + expandedWidth, expandedAreaY + expandedHeight, 0xFF2A2A2A); // Content area

        // Inner accent
        guiGraphics.fill(expandedAreaX + 1, expandedAreaY + 1, expandedAreaX + expandedWidth - 1, expandedAreaY + expandedHeight - 1, 0xFF3A3A3A);

        int textX = expandedAreaX + 4;  // 4 pixels padding
        int textY = expandedAreaY + 4;  // 4 pixels padding

        // Widget name
        String name = widgetType.getDisplayName();
        guiGraphics.drawString(font, name, textX, textY, 0xFFFFFF);
        textY += 10;

        // Special warning for trash bin
        if (widgetType == WidgetUnlockSystem.WidgetType.TRASH_BIN) {
            String trashWarning = Component.translatable("nomadsshell.lockable.trash_warning").getString();
            guiGraphics.drawString(font, trashWarning, textX, textY, 0xFFFF8888); // Light red color
            textY += 10;
        }

        // Special warning for furnace
        if (widgetType == WidgetUnlockSystem.WidgetType.FURNACE) {
            String furnaceInfo = Component.translatable("nomadsshell.lockable.furnace_info").getString();
            guiGraphics.drawString(font, furnaceInfo, textX, textY, 0xFF88FF88); // Light green color
            textY += 10;
        }

        // Description (wrapped) - use dynamic width
        String desc = widgetType.getDescription();
        if (desc != null && !desc.trim().isEmpty()) {
            String[] words = desc.split(" ");
            String currentLine = "";
            // The wrap width follows the panel's dynamic width so the lines fit inside the drawn
            // panel.
            int maxLineWidth = expandedWidth - 12; // Leave 6px padding on each side (plus the 4px already applied to textX)

            for (String word : words) {
                String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
                if (font.width(testLine) > maxLineWidth && !currentLine.isEmpty()) {
                    guiGraphics.drawString(font, currentLine, textX, textY, 0x0FFAAAAA);
                    textY += 10;
                    currentLine = word;
                } else {
                    currentLine = testLine;
                }
            }
            if (!currentLine.isEmpty()) {
                guiGraphics.drawString(font, currentLine, textX, textY, 0x0FFAAAAA);
                textY += 10;
            }
            textY += 2;
        }

        // Check if player has required items (do this before rendering status text)
        Minecraft mc = Minecraft.getInstance();
        // Without a player, the status, requirements and button are skipped, leaving only the
        // name, warning and description.
        if (mc.player != null) {
            boolean hasItems = WidgetUnlockSystem.hasRequiredItems(widgetType, mc.player);

            // Status text with description
            String reqText = hasItems ?
                Component.translatable("nomadsshell.lockable.ready_to_buy").getString() :
                Component.translatable("nomadsshell.lockable.need_items").getString();
            int reqColor = hasItems ? 0xFF55FF55 : 0xFFFF5555; // Green if ready, red if need items
            guiGraphics.drawString(font, reqText, textX, textY, reqColor);
            textY += 10;

            // Empty line
            textY += 2;

            // Requirements with counts - compact format
            List<WidgetUnlockSystem.ItemRequirement> requirements = widgetType.getRequirements();

            for (WidgetUnlockSystem.ItemRequirement req : requirements) {
                ItemStack itemStack = req.getItemStack();
                String itemName = itemStack.getHoverName().getString();
                int playerHas = 0;

                if (mc.player != null) {
                    playerHas = InventoryUtils.countItemAcrossInventoryAndshell(mc.player, req.getItem());
                }

                boolean hasThisItem = playerHas >= req.getCount();

                // Show item count
                String itemText = req.getCount() + "x " + itemName;
                String countText = " (" + playerHas + "/" + req.getCount() + ")";

                // Color based on whether player has this specific item
                int itemColor = hasThisItem ? 0xFF55FF55 : 0xFFFF5555;

                guiGraphics.drawString(font, itemText, textX, textY, itemColor);

                // Show count in a different color
                guiGraphics.drawString(font, countText, textX + font.width(itemText), textY, 0xFFCCCCCC);

                textY += 10;
            }

            // Buy button with dynamic width
            textY += 4; // Add some spacing after requirements
            int buttonWidth = expandedWidth - 8; // Account for padding on both sides
            int buttonHeight = 12;
            int buttonX = expandedAreaX + 4; // Match textX padding
            int buttonY = textY;

            // Ensure button fits within expanded area bounds
            int maxButtonY = expandedAreaY + expandedHeight - buttonHeight - 4;
            // Clamped so that a wrap-count mismatch with calculateDynamicHeight cannot push the
            // button below the panel. The click handler applies no clamp, so after clamping the
            // hit area may differ from the drawn button.
            if (buttonY > maxButtonY) {
                buttonY = maxButtonY;
            }

            // Check if mouse is over button
            boolean buttonHovered = mouseX >= buttonX && mouseX <= buttonX + buttonWidth &&
                                   mouseY >= buttonY && mouseY <= buttonY + buttonHeight;

            // Button colors based on state
            int buttonColor;
            if (hasItems) {
                buttonColor = buttonHovered ? 0xFF77FF77 : 0xFF55FF55; // Green tones
            } else {
                buttonColor = 0xFF555555; // Gray for disabled
            }

            // Button background
            guiGraphics.fill(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, buttonColor);

            // Button border
            int borderColor = buttonHovered ? 0xFFFFFFFF : 0xFF000000; // White border when hovered
            // Border fill, then the face is repainted so only a 1px outline shows around it.
            guiGraphics.fill(buttonX - 1, buttonY - 1, buttonX + buttonWidth + 1, buttonY + buttonHeight + 1, borderColor);
            guiGraphics.fill(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, buttonColor);

            // Button hover effect - additional highlight (theme-aware)
            if (buttonHovered && hasItems) {
                int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
                guiGraphics.fill(buttonX - 2, buttonY - 2, buttonX + buttonWidth + 2, buttonY + buttonHeight + 2, hoverOverlay);
            }

            String buttonText = hasItems ?
                Component.translatable("nomadsshell.ui.unlock").getString() + "!" :
                Component.translatable("nomadsshell.ui.need_items").getString();
            int buttonTextColor = hasItems ? 0xFF000000 : 0xFF888888;

            // Center text in button
            int textCenterX = buttonX + (buttonWidth - font.width(buttonText)) / 2;
            int textCenterY = buttonY + 2; // Small offset from top

            guiGraphics.drawString(font, buttonText, textCenterX, textCenterY, buttonTextColor);
        }

        guiGraphics.pose().popPose();
    }

    protected void renderLockedControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        int x = getX();
        int y = getY();
        // Expander button (bottom-right corner)
        int expandX = x + currentWidth - 8 - 2; // 2px padding
        int expandY = y + currentHeight - 8 - 2; // 2px padding
        boolean expandHovered = mouseX >= expandX && mouseX <= expandX + 8 && mouseY >= expandY && mouseY <= expandY + 8;
        guiGraphics.fill(expandX, expandY, expandX + 8, expandY + 8, expandHovered ? 0xFF4A4A4A : 0xFF3A3A3A);
        if (showPurchaseInterface) {
            // Expander glyph
            guiGraphics.fill(expandX + 5, expandY + 3, expandX + 6, expandY + 5, 0xFFFFFFFF);
            guiGraphics.fill(expandX + 4, expandY + 4, expandX + 5, expandY + 4, 0xFFFFFFFF);
            guiGraphics.fill(expandX + 3, expandY + 3, expandX + 4, expandY + 5, 0xFFFFFFFF);
        } else {
            // Expander glyph
            guiGraphics.fill(expandX + 3, expandY + 3, expandX + 4, expandY + 5, 0xFFFFFFFF);
            guiGraphics.fill(expandX + 4, expandY + 4, expandX + 5, expandY + 4, 0xFFFFFFFF);
            guiGraphics.fill(expandX + 5, expandY + 3, expandX + 6, expandY + 5, 0xFFFFFFFF);
        }
    }

    /**
     * Locked widgets never pass clicks to the superclass, so the unlocked behaviour stays
     * unreachable until the unlock is confirmed.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isActive()) return false;

        ItemStack shellStack = getshellStack();
        if (!WidgetUnlockSystem.isUnlocked(widgetType, shellStack)) {
            // Handle clicks on locked widget
            return handleLockedClick(mouseX, mouseY, button);
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Order matters: an open dialog takes every click first, then the facia, then the expanded
     * panel. A click that lands on none of these returns false so it can reach other elements.
     */
    protected boolean handleLockedClick(double mouseX, double mouseY, int button) {
        // First check if we're clicking within the unlock dialog
        if (showUnlockDialog) {
            return handleUnlockDialogClick(mouseX, mouseY, button);
        }

        int x = getX();
        int y = getY();
        int currentHeight = showPurchaseInterface ? calculateDynamicHeight() : 36;
        int currentWidth = showPurchaseInterface ? calculateDynamicWidth() : 36;

        // Check if click is on lock facia (always the collapsed size 36x36)
        if (mouseX >= x && mouseX <= x + 36 && mouseY >= y && mouseY <= y + 36) {
            // Check if click is on the lock button specifically
            int lockX = x + 10;
            int lockY = y + 10;
            if (mouseX >= lockX && mouseX <= lockX + 16 && mouseY >= lockY && mouseY <= lockY + 16) {
                // Open unlock confirmation dialog
                showUnlockDialog = true;
                showPurchaseInterface = false; // Close purchase interface
                return true;
            }
            // Any other click in main area is blocked
            return true;
        }

        // Check if click is in expanded area - use same area calculation as rendering
        if (showPurchaseInterface && button == 0) {
            int expandedAreaX = x;
            int expandedAreaY = y + 36; // Below collapsed facia
            int expandedWidth = calculateDynamicWidth();
            int expandedHeight = currentHeight - 36; // Content height only

            if (mouseX >= expandedAreaX && mouseX <= expandedAreaX + expandedWidth &&
                mouseY >= expandedAreaY && mouseY <= expandedAreaY + expandedHeight) {

                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    int buttonWidth = expandedWidth - 8; // Same as in rendering
                    int buttonHeight = 12;
                    int buttonX = expandedAreaX + 4; // Same as in rendering
                    // Calculate button Y position as in renderPurchaseInterface
                    int textY = expandedAreaY + 4; // Same as rendering
                    textY += 10; // Widget name
                    if (widgetType == WidgetUnlockSystem.WidgetType.TRASH_BIN) {
                        textY += 10; // trash warning
                    }
                    if (widgetType == WidgetUnlockSystem.WidgetType.FURNACE) {
                        textY += 10; // furnace info
                    }

                    // Calculate description lines using dynamic width - same logic as renderPurchaseInterface
                    String desc = widgetType.getDescription();
                    if (desc != null && !desc.trim().isEmpty()) {
                        String[] words = desc.split(" ");
                        String currentLine = "";
                        // Wraps at the same expandedWidth - 12 as rendering so the line count, and
                        // with it buttonY, agrees. calculateDynamicHeight wraps at a fixed 140, so
                        // the panel height can differ from this count.
                        int maxLineWidth = expandedWidth - 12; // Same as rendering code

                        for (String word : words) {
                            String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
                            if (font.width(testLine) > maxLineWidth && !currentLine.isEmpty()) {
                                textY += 10;
                                currentLine = word;
                            } else {
                                currentLine = testLine;
                            }
                        }
                        if (!currentLine.isEmpty()) {
                            textY += 10; // Final description line
                        }
                        textY += 2; // spacing after description
                    }

                    textY += 10; // Status line
                    textY += 2;  // spacing after status line
                    textY += widgetType.getRequirements().size() * 10; // requirement items
                    textY += 4; // spacing before button

                    int buttonY = textY;

                    if (mouseX >= buttonX && mouseX <= buttonX + buttonWidth &&
                        mouseY >= buttonY && mouseY <= buttonY + buttonHeight) {
                        // Check if player has all required items before attempting purchase
                        if (WidgetUnlockSystem.hasRequiredItems(widgetType, mc.player)) {
                            attemptPurchase();
                            // Close purchase interface after unlock request
                            showPurchaseInterface = false;
                            return true;
                        } else {
                            // Don't close interface on failed unlock - let user see what they need
                            return true;
                        }
                    }
                }
                // A click anywhere inside the open panel is consumed, even when it misses the
                // button.
                return true;
            }
        }

        return false;
    }

    protected void togglePurchaseInterface() {
        showPurchaseInterface = !showPurchaseInterface;
    }

    /**
     * Always requests TIER_I. It sends only when the client-side item check passes, so the server
     * receives no request otherwise.
     */
    protected void attemptPurchase() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && WidgetUnlockSystem.hasRequiredItems(widgetType, mc.player)) {
            PacketDistributor.sendToServer(new PurchaseWidgetPacket(widgetType, WidgetUnlockSystem.WidgetTier.TIER_I));
        }
    }

    /**
     * Check if the widget is currently unlocked
     */
    public boolean isUnlocked() {
        ItemStack shellStack = getshellStack();
        return WidgetUnlockSystem.isUnlocked(widgetType, shellStack);
    }

    /**
     * While the dialog is open it swallows every key; ESC (GLFW key 256) closes it.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (showUnlockDialog) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                showUnlockDialog = false;
                return true;
            }
            return true; // Consume all other key events when dialog is open
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Modal confirmation centred on the GUI-scaled screen over a dimmed backdrop. If the player is
     * gone, the dialog is closed instead of drawn.
     */
    protected void renderUnlockDialog(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            showUnlockDialog = false;
            return;
        }

        // Calculate dialog dimensions
        int dialogWidth = calculateUnlockDialogWidth();
        int dialogHeight = calculateUnlockDialogHeight();

        // Center the dialog on screen
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int dialogX = (screenWidth - dialogWidth) / 2;
        int dialogY = (screenHeight - dialogHeight) / 2;

        // Darken background (theme aware)
        guiGraphics.fill(0, 0, screenWidth, screenHeight, Theme.overlayDim());

        // Dialog background with stylish border
        guiGraphics.fill(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, Theme.panelBg());
        guiGraphics.fill(dialogX - 1, dialogY - 1, dialogX + dialogWidth + 1, dialogY + dialogHeight + 1, Theme.panelBorder());
        guiGraphics.fill(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, Theme.panelBg());

        String title = Component.translatable("nomadsshell.ui.unlock_widget", widgetType.getDisplayName()).getString();
        int titleY = dialogY + 8;
        guiGraphics.drawString(font, title, dialogX + 8, titleY, 0xFFFFFFFF);

        int currentY = titleY + 14;

        // Special warning for trash bin
        if (widgetType == WidgetUnlockSystem.WidgetType.TRASH_BIN) {
            String trashWarning = "Things that put here gone forever!";
            guiGraphics.drawString(font, trashWarning, dialogX + 8, currentY, 0xFFFF8888); // Light red color
            currentY += 12;
        }

        // Special warning for furnace
        if (widgetType == WidgetUnlockSystem.WidgetType.FURNACE) {
            String furnaceInfo = "Put smeltable items on top, fuel on bottom!";
            guiGraphics.drawString(font, furnaceInfo, dialogX + 8, currentY, 0xFF88AAFF); // Light blue color
            currentY += 12;
        }

        // Special info for teleporter
        if (widgetType == WidgetUnlockSystem.WidgetType.TELEPORTER) {
            String teleportInfo = "Tier I: Bed/Spawn | Tier II: Nether/Overworld | Tier III: End | Tier IV: Pocket Dimension";
            guiGraphics.drawString(font, teleportInfo, dialogX + 8, currentY, 0xFF88FF88); // Light green color
            currentY += 12;
        }

        // Special info for crafting table
        if (widgetType == WidgetUnlockSystem.WidgetType.CRAFTING_TABLE) {
            String craftInfo = "Starts as 2x2 crafting, upgrades to full 3x3!";
            guiGraphics.drawString(font, craftInfo, dialogX + 8, currentY, 0xFF88AAFF); // Light blue color
            currentY += 12;
        }

        // Special info for fluid tank
        if (widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK) {
            String fluidInfo = "Store any fluid with input/output ports!";
            guiGraphics.drawString(font, fluidInfo, dialogX + 8, currentY, 0xFF88AAFF); // Light blue color
            currentY += 12;
        }

        // Special info for dripstone farm
        if (widgetType == WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM) {
            String dripInfo = "Feed fluid buckets on top, collect at bottom!";
            guiGraphics.drawString(font, dripInfo, dialogX + 8, currentY, 0xFF88AAFF); // Light blue color
            currentY += 12;
        }

        // Special info for guardian panel
        if (widgetType == WidgetUnlockSystem.WidgetType.GUARDIAN) {
            String guardianInfo = "Protection features: armor presets, snow walk, piglin neutrality!";
            guiGraphics.drawString(font, guardianInfo, dialogX + 8, currentY, 0xFF88AAFF); // Light blue color
            currentY += 12;
        }

        // Description (wrapped)
        String desc = widgetType.getDescription();
        if (desc != null && !desc.trim().isEmpty()) {
            // Simple word wrapping
            String[] words = desc.split(" ");
            String currentLine = "";
            int maxLineWidth = dialogWidth - 16;

            for (String word : words) {
                String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
                if (font.width(testLine) > maxLineWidth && !currentLine.isEmpty()) {
                    guiGraphics.drawString(font, currentLine, dialogX + 8, currentY, 0x0FFAAAAA);
                    currentY += 10;
                    currentLine = word;
                } else {
                    currentLine = testLine;
                }
            }
            if (!currentLine.isEmpty()) {
                guiGraphics.drawString(font, currentLine, dialogX + 8, currentY, 0x0FFAAAAA);
                currentY += 10;
            }
            currentY += 4;
        }

        boolean hasAllItems = WidgetUnlockSystem.hasRequiredItems(widgetType, mc.player);

        guiGraphics.drawString(font, Component.translatable("nomadsshell.ui.requirements").getString(), dialogX + 8, currentY, 0xFFFFFFFF);
        currentY += 12;

        List<WidgetUnlockSystem.ItemRequirement> requirements = widgetType.getRequirements();
        for (WidgetUnlockSystem.ItemRequirement req : requirements) {
            int playerHas = InventoryUtils.countItemAcrossInventoryAndshell(mc.player, req.getItem());
            boolean hasThisItem = playerHas >= req.getCount();

            String itemName = req.getItem().getName(req.getItemStack()).getString();
            String itemText = req.getCount() + "x " + itemName;
            String countText = " (" + playerHas + "/" + req.getCount() + ")";

            int itemColor = hasThisItem ? 0xFF55FF55 : 0xFFFF5555;

            guiGraphics.drawString(font, itemText, dialogX + 16, currentY, itemColor);
            guiGraphics.drawString(font, countText, dialogX + 16 + font.width(itemText), currentY, 0xFFCCCCCC);

            currentY += 10;
        }

        currentY += 8; // Add some spacing

        int buttonY = currentY;
        int buttonHeight = 12;
        int buttonSpacing = 4;
        // Each button is (width - 24) / 2 wide with a 4px gap, 8px from the left edge. Example:
        // width 220 gives two 98px buttons, at offsets 8 and 110.
        int totalButtonWidth = (dialogWidth - 24) / 2; // Split width between two buttons with spacing

        // Unlock button (left side)
        int unlockButtonX = dialogX + 8;
        boolean unlockHovered = mouseX >= unlockButtonX && mouseX <= unlockButtonX + totalButtonWidth &&
                               mouseY >= buttonY && mouseY <= buttonY + buttonHeight;

        int unlockButtonColor;
        if (hasAllItems) {
            unlockButtonColor = unlockHovered ? 0xFF77FF77 : 0xFF55FF55; // Green tones
        } else {
            unlockButtonColor = 0xFF555555; // Gray for disabled
        }

        // Unlock button background
        guiGraphics.fill(unlockButtonX, buttonY, unlockButtonX + totalButtonWidth, buttonY + buttonHeight, unlockButtonColor);

        String unlockText = hasAllItems ? Component.translatable("nomadsshell.ui.unlock").getString() + "!" : Component.translatable("nomadsshell.ui.need_items").getString();
        int unlockTextColor = hasAllItems ? 0xFF000000 : 0xFF888888;

        // Center unlock text
        int unlockTextX = unlockButtonX + (totalButtonWidth - font.width(unlockText)) / 2;
        int unlockTextY = buttonY + 2;

        guiGraphics.drawString(font, unlockText, unlockTextX, unlockTextY, unlockTextColor);

        // Cancel button (right side)
        int cancelButtonX = unlockButtonX + totalButtonWidth + buttonSpacing;
        boolean cancelHovered = mouseX >= cancelButtonX && mouseX <= cancelButtonX + totalButtonWidth &&
                               mouseY >= buttonY && mouseY <= buttonY + buttonHeight;

        int cancelButtonColor = cancelHovered ? 0xFF777777 : 0xFF555555; // Gray tones

        // Cancel button background
        guiGraphics.fill(cancelButtonX, buttonY, cancelButtonX + totalButtonWidth, buttonY + buttonHeight, cancelButtonColor);

        String cancelText = "Cancel";
        int cancelTextX = cancelButtonX + (totalButtonWidth - font.width(cancelText)) / 2;
        int cancelTextY = buttonY + 2;

        guiGraphics.drawString(font, cancelText, cancelTextX, cancelTextY, 0xFFFFFFFF);
    }

    /**
     * Width starts at a 220 floor and is capped at 320. Requirements are measured with "999/999"
     * so the live counts fit, plus 32px for the 16px indent.
     */
    private int calculateUnlockDialogWidth() {
        int maxWidth = 220; // Minimum width
        String title = Component.translatable("nomadsshell.ui.unlock_widget", widgetType.getDisplayName()).getString();
        maxWidth = Math.max(maxWidth, font.width(title) + 16);

        // Check warning lines
        if (widgetType == WidgetUnlockSystem.WidgetType.TRASH_BIN) {
            String trashWarning = "Things that put here gone forever!";
            maxWidth = Math.max(maxWidth, font.width(trashWarning) + 16);
        }

        if (widgetType == WidgetUnlockSystem.WidgetType.FURNACE) {
            String furnaceInfo = "Put smeltable items on top, fuel on bottom!";
            maxWidth = Math.max(maxWidth, font.width(furnaceInfo) + 16);
        }

        // Check requirement items (these are long!)
        List<WidgetUnlockSystem.ItemRequirement> requirements = widgetType.getRequirements();
        for (WidgetUnlockSystem.ItemRequirement req : requirements) {
            String itemName = req.getItem().getName(req.getItemStack()).getString();
            String itemText = req.getCount() + "x " + itemName + " (999/999)"; // Use max possible count text
            maxWidth = Math.max(maxWidth, font.width(itemText) + 32); // Extra padding for indentation
        }

        // Check description (approximate wrapped text)
        String desc = widgetType.getDescription();
        if (desc != null && !desc.trim().isEmpty()) {
            // Estimate maximum line width for description
            String[] words = desc.split(" ");
            for (String word : words) {
                // Only the widest single word is measured. Actual line width comes from the
                // wrapping that renderUnlockDialog does at this width.
                maxWidth = Math.max(maxWidth, font.width(word) + 16);
            }
        }

        return Math.min(maxWidth, 320); // Cap at reasonable maximum
    }

    private int calculateUnlockDialogHeight() {
        int height = 16; // Top padding

        height += 14; // Title

        // These seven types must stay in step with the info lines in renderUnlockDialog, so that
        // each drawn 12px line has a matching 12px here. Otherwise the 20px button row computed in
        // handleUnlockDialogClick no longer lines up with the drawn buttons.
        if (widgetType == WidgetUnlockSystem.WidgetType.TRASH_BIN || widgetType == WidgetUnlockSystem.WidgetType.FURNACE
                || widgetType == WidgetUnlockSystem.WidgetType.TELEPORTER
                || widgetType == WidgetUnlockSystem.WidgetType.CRAFTING_TABLE
                || widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK
                || widgetType == WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM
                || widgetType == WidgetUnlockSystem.WidgetType.GUARDIAN) {
            height += 12; // Warning / info line
        }

        // Description - estimate wrapped lines
        String desc = widgetType.getDescription();
        if (desc != null && !desc.trim().isEmpty()) {
            String[] words = desc.split(" ");
            String currentLine = "";
            // Wrap width must equal renderUnlockDialog's dialogWidth - 16 so the counted lines
            // match the drawn ones.
            int maxLineWidth = calculateUnlockDialogWidth() - 16;
            int descLines = 0;

            for (String word : words) {
                String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
                if (font.width(testLine) > maxLineWidth && !currentLine.isEmpty()) {
                    descLines++;
                    currentLine = word;
                } else {
                    currentLine = testLine;
                }
            }
            if (!currentLine.isEmpty()) {
                descLines++;
            }
            height += descLines * 10 + 4;
        }

        height += 12; // Requirements section
        height += widgetType.getRequirements().size() * 10; // Requirement items
        height += 20; // Buttons area

        return height;
    }

    /**
     * Non-left buttons are not consumed. A left click outside the dialog closes it; inside, every
     * left click is consumed, and Unlock acts only when all items are present.
     */
    protected boolean handleUnlockDialogClick(double mouseX, double mouseY, int button) {
        if (button != 0) return false;

        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int dialogWidth = calculateUnlockDialogWidth();
        int dialogHeight = calculateUnlockDialogHeight();
        int dialogX = (screenWidth - dialogWidth) / 2;
        int dialogY = (screenHeight - dialogHeight) / 2;

        if (mouseX < dialogX || mouseX > dialogX + dialogWidth ||
            mouseY < dialogY || mouseY > dialogY + dialogHeight) {
            // Click outside dialog, close it
            showUnlockDialog = false;
            return true;
        }

        Minecraft mcInstance = Minecraft.getInstance();
        if (mcInstance.player == null) {
            showUnlockDialog = false;
            return true;
        }

        boolean hasAllItems = WidgetUnlockSystem.hasRequiredItems(widgetType, mcInstance.player);
        // The button row is found as the dialog bottom minus 20, which matches the "Buttons area"
        // height only while calculateUnlockDialogHeight adds exactly 20 last and that height stays
        // in step with the row renderUnlockDialog actually reaches.
        int buttonY = dialogY + calculateUnlockDialogHeight() - 20;
        int buttonHeight = 12;
        int buttonSpacing = 4;
        int totalButtonWidth = (dialogWidth - 24) / 2; // Split width between two buttons

        // Unlock button (left side)
        int unlockButtonX = dialogX + 8;

        if (mouseX >= unlockButtonX && mouseX <= unlockButtonX + totalButtonWidth &&
            mouseY >= buttonY && mouseY <= buttonY + buttonHeight && hasAllItems) {
            performUnlock();
            showUnlockDialog = false;
            return true;
        }

        // Cancel button (right side)
        int cancelButtonX = unlockButtonX + totalButtonWidth + buttonSpacing;

        if (mouseX >= cancelButtonX && mouseX <= cancelButtonX + totalButtonWidth &&
            mouseY >= buttonY && mouseY <= buttonY + buttonHeight) {
            showUnlockDialog = false;
            return true;
        }

        return true; // Consume all clicks when dialog is open
    }

    /**
     * Sends the same TIER_I purchase request, plus a UI sound. The sound plays before any server
     * reply, so it is heard even if the server later refuses.
     */
    protected void performUnlock() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && WidgetUnlockSystem.hasRequiredItems(widgetType, mc.player)) {
            PacketDistributor.sendToServer(new PurchaseWidgetPacket(widgetType, WidgetUnlockSystem.WidgetTier.TIER_I));

            // Play unlock sound
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2F, 1.0F));
        }
    }
}
