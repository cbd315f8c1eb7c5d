/*
 * Draws a small overlay button that can be dragged and pinned. A left click on it opens a
 * full-screen upgrade tree built from UpgradeDefinitions nodes, which the player can pan and zoom,
 * and clicks in that tree become purchase packets. Drawing and input share state: the pan, the
 * zoom, the selected node and the button rectangles recorded while the details panel is drawn are
 * read back by mouseClicked, so every click is tested against the layout of the last frame. Each
 * frame, every node's state is recomputed from the worn shell stack. It is unlocked by widget tier
 * or shell data components, available when a node linking to it is unlocked, and coloured by
 * whether the player holds the required items. Unlock requests go out as a widget purchase packet,
 * as a registered upgrade command that also runs on the client copy, or as a dedicated sub-upgrade
 * packet.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.ExecuteUpgradeCommandPacket;
import com.gallefen.nomadsshell.network.PurchaseDripstoneCauldronPacket;
import com.gallefen.nomadsshell.network.PurchaseFurnacePerfUpgradePacket;
import com.gallefen.nomadsshell.network.PurchaseFurnaceSlotUpgradePacket;
import com.gallefen.nomadsshell.network.PurchaseWidgetPacket;
import com.gallefen.nomadsshell.upgrade.UpgradeCommand;
import com.gallefen.nomadsshell.upgrade.UpgradeCommandRegistry;
import com.gallefen.nomadsshell.util.InventoryUtils;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The superclass handles the compact frame, title-bar dragging and pinning; while fullscreenOpen
 * is true, this class draws and handles input for the tree itself.
 */
public class UpgradeWidget extends OverlayWidget {

    private final IShellMenu menu;
    /**
     * Chooses between the compact button and the full-screen tree in rendering, in mouseClicked
     * and in mouseScrolled. A left click on the compact widget sets it, and only the tree's close
     * button clears it.
     */
    private boolean fullscreenOpen = false;

    /**
     * Scale applied to the tree around the screen centre. The zoom buttons and the scroll wheel
     * change it through UpgradeGridConfig.clampZoom, and the reset button sets it back to 1.
     */
    private float zoom = 1.0f;
    /**
     * Offsets in screen pixels, added after centring, so the pan is not scaled by zoom. When both
     * are 0, world point 0,0 sits at the screen centre.
     */
    private float panX = 0;
    private float panY = 0;
    /**
     * True from a left click on empty tree space until button 0 is released. The start fields
     * record the mouse position and the pan at that click, so dragging computes an absolute offset
     * instead of adding up deltas.
     */
    private boolean panning = false;
    private int panStartMouseX, panStartMouseY;
    private float panStartX, panStartY;

    /**
     * The details panel is drawn only when showDetailsPanel is set and selectedNodeId resolves to
     * a node. Closing the panel clears both; closing the whole tree clears only the flag.
     */
    private boolean showDetailsPanel = false;
    private String selectedNodeId = null;
    /**
     * Rewritten on every draw of the details panel, which always spans the right-hand 280 pixels
     * at full screen height.
     */
    private int detailsPanelX, detailsPanelY, detailsPanelW, detailsPanelH;

    /**
     * Positions are overwritten each time the details panel is drawn, while the sizes stay fixed.
     * mouseClicked tests clicks against these values, so they always describe the panel as it was
     * last rendered.
     */
    private int unlockButtonX, unlockButtonY, unlockButtonW = 200, unlockButtonH = 24;
    private int closeButtonX, closeButtonY, closeButtonW = 24, closeButtonH = 24;

    private Map<String, Boolean> nodeUnlockCache = new HashMap<>();
    private ItemStack cachedShellStack = ItemStack.EMPTY;

    public UpgradeWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y),
              Component.translatable("nomadsshell.upgrade.button"), font);
        this.menu = menu;
        // The pin state is restored from config here; the position was already restored by the
        // loadPosition helpers inside the super call.
        this.isPinned = OverlayConfig.UPGRADE_PINNED.get();

        UpgradeDefinitions.getAllNodes();
    }

    /**
     * A stored coordinate of 0 counts as not set, so the caller's default is used. For example,
     * UPGRADE_X of 0 with defaultX 120 yields 120, and a widget saved at exactly x 0 reopens at
     * the default. The helper is static because it runs inside the super constructor call, before
     * the instance exists.
     */
    private static int loadPositionX(int defaultX) {
        int cx = OverlayConfig.UPGRADE_X.get();
        return cx != 0 ? cx : defaultX;
    }

    /**
     * Same rule as loadPositionX, applied to the vertical coordinate.
     */
    private static int loadPositionY(int defaultY) {
        int cy = OverlayConfig.UPGRADE_Y.get();
        return cy != 0 ? cy : defaultY;
    }

    /**
     * Every position change is written to config at once, and both coordinates are saved even when
     * only one of them moved.
     */
    @Override
    public void setX(int x) {
        super.setX(x);
        savePositionToConfig();
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        savePositionToConfig();
    }

    /**
     * The superclass flips the pin flag first, so the value saved afterwards is the new one.
     */
    @Override
    protected void togglePin() {
        super.togglePin();
        savePinStateToConfig();
    }

    /**
     * Each value is set and saved on its own, so a failure while handling Y can still leave the
     * new X saved. Any exception is swallowed, which keeps dragging working while the config is
     * not ready.
     */
    private void savePositionToConfig() {
        try {
            OverlayConfig.UPGRADE_X.set(getX());
            OverlayConfig.UPGRADE_X.save();
            OverlayConfig.UPGRADE_Y.set(getY());
            OverlayConfig.UPGRADE_Y.save();
        } catch (Exception e) {
            // Config may not be initialized yet
        }
    }

    private void savePinStateToConfig() {
        try {
            OverlayConfig.UPGRADE_PINNED.set(isPinned);
            OverlayConfig.UPGRADE_PINNED.save();
        } catch (Exception e) {
            // Config may not be initialized yet
        }
    }

    /**
     * In compact mode this draws a 12-pixel title bar, a content panel below it, the icon and the
     * control buttons. In fullscreen mode it draws only the tree, which covers the whole screen.
     */
    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!fullscreenOpen) {
            int x = getX();
            int y = getY();
            int w = width;
            int h = height;

            g.fill(x, y, x + w, y + 12, Theme.titleBarBg());
            // The bar is filled, then a border rectangle one pixel larger on every side is drawn,
            // then the bar is filled again over it. Only a one-pixel outline of the border stays
            // visible.
            g.fill(x - 1, y - 1, x + w + 1, y + 12, Theme.panelBorder());
            g.fill(x, y, x + w, y + 12, Theme.titleBarBg());
            
            if (isTitleBarHovered(mouseX, mouseY) || isDragging) {
                // A translucent overlay with alpha 0x30 darkens the bar on light themes and
                // lightens it on dark ones. It shows while the bar is hovered and while the widget
                // is being dragged.
                int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
                g.fill(x, y, x + w, y + 12, hoverOverlay);
            }
            
            int contentY = y + 12;
            int contentHeight = h - 12;
            g.fill(x, contentY, x + w, contentY + contentHeight, Theme.panelBg());
            // Same layering as the title bar: the background is painted again over the border's
            // interior, which leaves a one-pixel frame around the content area.
            g.fill(x - 1, contentY - 1, x + w + 1, contentY + contentHeight + 1, Theme.panelBorder());
            g.fill(x, contentY, x + w, contentY + contentHeight, Theme.panelBg());
            
            // Render main content (default button UI)
            renderMainContent(g, mouseX, mouseY, partialTick);
            // Render control buttons on top
            renderControlButtons(g, mouseX, mouseY, w, h);
        } else {
            renderFullscreenGrid(g, mouseX, mouseY);
        }
    }

    @Override
    protected void renderMainContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Default upgrade button UI
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        int contentY = y + 12;
        int contentHeight = h - 12;

        // Draw icon
        int iconSize = 16;
        // Centres the 16-pixel icon in the area under the title bar. For a 40 by 40 widget,
        // contentHeight is 28, so the icon sits 12 pixels from the left edge and 6 pixels below
        // the bar.
        int iconX = x + (w - iconSize) / 2;
        int iconY = contentY + (contentHeight - iconSize) / 2;

        g.blit(Theme.icon("upgrade"), iconX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize);
    }

    @Override
    protected void renderExpandedContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * The drawing order matters. First the opaque background, then the dot grid in screen space,
     * then connections and nodes inside a pushed pose that maps world coordinates to the screen.
     * Last come the panel and buttons in plain screen space, so they stay fixed and sit on top of
     * the tree.
     */
    private void renderFullscreenGrid(GuiGraphics g, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        PoseStack pose = g.pose();
        pose.pushPose();

        // Fully opaque dark background to block any underlying widgets
        g.fill(0, 0, sw, sh, 0xFF1A1A1A);

        // Draw grid dots
        drawGridDots(g, sw, sh);

        // Apply transform for pan/zoom
        pose.pushPose();
        // Translate, then scale: a world point p lands at p times zoom plus the screen centre plus
        // the pan. isNodeHovered inverts this mapping, and drawGridDots applies it by hand.
        pose.translate(sw / 2f + panX, sh / 2f + panY, 0);
        pose.scale(zoom, zoom, 1.0f);

        // Draw connections
        drawConnections(g);

        // Draw nodes
        drawNodes(g, mouseX, mouseY, sw, sh);

        pose.popPose();

        // Draw details panel
        if (showDetailsPanel && selectedNodeId != null) {
            drawDetailsPanel(g, sw, sh, mouseX, mouseY);
        }

        // Draw zoom controls
        drawZoomControls(g, sw, sh, mouseX, mouseY);

        // Draw close button
        drawCloseButton(g, sw, sh, mouseX, mouseY);

        // Pairs with the outer push at the start of this method, leaving the pose stack as the
        // caller passed it.
        pose.popPose();
    }

    /**
     * Dots lie every 40 world units but are placed by hand in screen space, so they move with the
     * pan and spread with the zoom while each stays one pixel in size. The loop bounds convert the
     * screen edges into world units, snap them to the spacing and add one extra step. For sw 400,
     * pan 0 and zoom 1, x runs from -200 to 240, giving screen x 0 to 440; the bounds test skips
     * the dots at 400 and above.
     */
    private void drawGridDots(GuiGraphics g, int sw, int sh) {
        int spacing = 40;
        int startX = (int)((-sw / 2 - panX) / zoom / spacing) * spacing;
        int endX = (int)((sw / 2 - panX) / zoom / spacing + 1) * spacing;
        int startY = (int)((-sh / 2 - panY) / zoom / spacing) * spacing;
        int endY = (int)((sh / 2 - panY) / zoom / spacing + 1) * spacing;

        for (int x = startX; x <= endX; x += spacing) {
            for (int y = startY; y <= endY; y += spacing) {
                int screenX = (int)(x * zoom + sw / 2 + panX);
                int screenY = (int)(y * zoom + sh / 2 + panY);
                if (screenX >= 0 && screenX < sw && screenY >= 0 && screenY < sh) {
                    g.fill(screenX, screenY, screenX + 1, screenY + 1, 0x1AFFFFFF); // Subtle opacity
                }
            }
        }
    }

    /**
     * Each connection id is resolved through UpgradeDefinitions.getNode, and ids that do not
     * resolve are skipped. Lines are drawn for every node with no visibility test, and each line's
     * colour depends on the unlock state of both of its ends.
     */
    private void drawConnections(GuiGraphics g) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        // The worn shell stack is looked up once per frame and passed to every unlock check below.
        ItemStack shellStack = ShellItem.findWornshell(player);

        for (UpgradeDefinitions.UpgradeNode node : UpgradeDefinitions.getAllNodes()) {
            int startX = UpgradeGridConfig.gridToPixel(node.gridX);
            int startY = UpgradeGridConfig.gridToPixelY(node.gridY);

            for (String connectionId : node.connections) {
                UpgradeDefinitions.UpgradeNode targetNode = UpgradeDefinitions.getNode(connectionId);
                if (targetNode == null) continue;

                int endX = UpgradeGridConfig.gridToPixel(targetNode.gridX);
                int endY = UpgradeGridConfig.gridToPixelY(targetNode.gridY);

                // Check unlock status for color
                boolean startUnlocked = isNodeUnlocked(node, shellStack);
                boolean endUnlocked = isNodeUnlocked(targetNode, shellStack);
                
                // Gold when both ends are unlocked. When only the start end is unlocked, the
                // colour follows whether the target can be bought: orange if the player holds the
                // items, red if not. Dark gray when the start end is itself still locked.
                int lineColor;
                if (startUnlocked && endUnlocked) {
                    lineColor = 0xFFDB9302;  // Gold - both nodes unlocked
                } else if (startUnlocked) {
                    // Check if next node is available
                    if (isNodeAvailable(targetNode, shellStack)) {
                        // Check if player has enough items
                        LocalPlayer playerLocal = Minecraft.getInstance().player;
                        boolean hasEnoughItems = playerLocal != null && hasRequiredItems(targetNode, playerLocal);
                        lineColor = hasEnoughItems ? 0xFFFF8833 : 0xFFCC3333;  // Orange if items OK, Red if missing
                    } else {
                        lineColor = 0xFF606060;  // Gray - not accessible yet
                    }
                } else {
                    lineColor = 0xFF404040;  // Dark gray - start not unlocked yet
                }

                // Draw straight connection line
                drawLine(g, startX, startY, endX, endY, lineColor);
            }
        }
    }

    /**
     * Stamps a 2 by 2 square at floor(length) plus one evenly spaced points from start to end.
     * From (0,0) to (30,40) the length is 50, so 51 squares are placed about one pixel apart. The
     * zero-length check comes first because steps would be 0, and i divided by steps would then
     * not be a number.
     */
    private void drawLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // 2-pixel-wide line
        int lineWidth = 2;
        int dx = x2 - x1;
        int dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length == 0) return;

        int steps = (int)length;
        for (int i = 0; i <= steps; i++) {
            float t = (float)i / steps;
            int x = (int)(x1 + dx * t);
            int y = (int)(y1 + dy * t);
            // lineWidth / 2 is 1, so each square covers x-1 to x+1 and y-1 to y+1.
            g.fill(x - lineWidth / 2, y - lineWidth / 2, x + lineWidth / 2, y + lineWidth / 2, color);
        }
    }

    /**
     * Nodes are drawn in world coordinates inside the pose set by renderFullscreenGrid. A node is
     * skipped unless it is always visible or an unlocked node links to it. Node colours follow the
     * same states as the connection lines, except that the start node is always gold and twice the
     * size.
     */
    private void drawNodes(GuiGraphics g, int mouseX, int mouseY, int sw, int sh) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        ItemStack shellStack = ShellItem.findWornshell(player);

        for (UpgradeDefinitions.UpgradeNode node : UpgradeDefinitions.getAllNodes()) {
            int worldX = UpgradeGridConfig.gridToPixel(node.gridX);
            int worldY = UpgradeGridConfig.gridToPixelY(node.gridY);

            // Skip if not visible yet (unless it's always visible)
            if (!node.alwaysVisible && !canSeeNode(node, shellStack)) continue;

            // Both states are recomputed from the shell stack for every node on every frame.
            boolean unlocked = isNodeUnlocked(node, shellStack);
            boolean available = isNodeAvailable(node, shellStack);

            // Larger size for start node
            boolean isStartNode = node.id.equals("start");
            int nodeSize = isStartNode ? 48 : 24;
            int halfSize = nodeSize / 2;

            // Color based on state
            boolean hovered = isNodeHovered(worldX, worldY, mouseX, mouseY, sw, sh, nodeSize);
            int nodeColor, borderColor;

            if (isStartNode) {
                // Start node: GOLD always
                nodeColor = hovered ? brightenColor(0xFFFCAD03) : 0xFFFCAD03;  // Gold (brighter when hovered)
                borderColor = 0xFFDB9302;
            } else {
                if (unlocked) {
                    // Already unlocked: GOLD
                    nodeColor = hovered ? brightenColor(0xFFFCAD03) : 0xFFFCAD03;  // Gold (brighter when hovered)
                    borderColor = 0xFFDB9302;
                } else if (available) {
                    // Can be unlocked: check if player has items
                    boolean hasEnoughItems = hasRequiredItems(node, player);
                    if (hasEnoughItems) {
                        // Has items: ORANGE
                        nodeColor = hovered ? brightenColor(0xFFFF8833) : 0xFFFF8833;
                        borderColor = 0xFFDD7722;
                    } else {
                        // Missing items: RED
                        nodeColor = hovered ? brightenColor(0xFFCC3333) : 0xFFCC3333;
                        borderColor = 0xFFAA2222;
                    }
                } else {
                    // Cannot access: GRAY
                    nodeColor = hovered ? brightenColor(0xFF3A3A3A) : 0xFF3A3A3A;
                    borderColor = 0xFF2A2A2A;
                }
            }

            // Draw node - just background, no progress bars
            g.fill(worldX - halfSize - 1, worldY - halfSize - 1, worldX + halfSize + 1, worldY + halfSize + 1, borderColor);
            g.fill(worldX - halfSize, worldY - halfSize, worldX + halfSize, worldY + halfSize, nodeColor);

            // Draw icon
            if (!node.icon.isEmpty()) {
                PoseStack pose = g.pose();
                pose.pushPose();
                // Items render at 16 pixels, so the pose is scaled by iconSize / 16. That is 2 for
                // the start node's 32-pixel icon and 1 for every other node. The z offset of 1
                // lifts the item above the node fill.
                int iconSize = isStartNode ? 32 : 16;
                pose.translate(worldX - iconSize / 2, worldY - iconSize / 2, 1);
                pose.scale(iconSize / 16f, iconSize / 16f, 1f);
                g.renderItem(node.icon, 0, 0);
                pose.popPose();
            }
        }
    }

    /**
     * Multiplies each colour channel by 1.3, caps it at 255 and keeps the alpha. For 0xFFCC3333,
     * red 204 becomes 265 and is capped to 255, and green and blue 51 become 66 (0x42), giving
     * 0xFFFF4242.
     */
    private int brightenColor(int color) {
        int alpha = (color >> 24) & 0xFF;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        red = Math.min(255, (int)(red * 1.3f));
        green = Math.min(255, (int)(green * 1.3f));
        blue = Math.min(255, (int)(blue * 1.3f));

        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Uses the 24-pixel size of an ordinary node.
     */
    private boolean isNodeHovered(int worldX, int worldY, int mouseX, int mouseY, int sw, int sh) {
        return isNodeHovered(worldX, worldY, mouseX, mouseY, sw, sh, 24);
    }

    /**
     * Maps the mouse back into world units by undoing the pan and zoom applied in
     * renderFullscreenGrid, then tests a nodeSize square centred on the node, edges included. For
     * sw 400, mouseX 260, panX 20 and zoom 2, the world x is (260 - 200 - 20) / 2 = 20. That lies
     * inside a 24-pixel node centred at 10, whose edges are -2 and 22.
     */
    private boolean isNodeHovered(int worldX, int worldY, int mouseX, int mouseY, int sw, int sh, int nodeSize) {
        float worldMouseX = (mouseX - sw / 2f - panX) / zoom;
        float worldMouseY = (mouseY - sh / 2f - panY) / zoom;

        int halfSize = nodeSize / 2;
        return worldMouseX >= worldX - halfSize && worldMouseX <= worldX + halfSize &&
               worldMouseY >= worldY - halfSize && worldMouseY <= worldY + halfSize;
    }

    /**
     * A hidden node becomes visible as soon as any node that lists it in its connections is
     * unlocked. The scan covers all nodes on each call, and it runs for each node on each frame.
     */
    private boolean canSeeNode(UpgradeDefinitions.UpgradeNode node, ItemStack shellStack) {
        // Can see if it's always visible or any unlocked node points to it
        if (node.alwaysVisible) return true;

        for (UpgradeDefinitions.UpgradeNode other : UpgradeDefinitions.getAllNodes()) {
            if (other.connections.contains(node.id)) {
                if (isNodeUnlocked(other, shellStack)) return true;
            }
        }
        return false;
    }

    /**
     * A node is available when it is still locked and some node that lists it as a connection is
     * unlocked. An unlocked node is never available, so callers handle the two as separate states.
     */
    private boolean isNodeAvailable(UpgradeDefinitions.UpgradeNode node, ItemStack shellStack) {
        // Available if not unlocked but visible
        if (isNodeUnlocked(node, shellStack)) return false;
        if (node.id.equals("start")) return true;
        for (UpgradeDefinitions.UpgradeNode other : UpgradeDefinitions.getAllNodes()) {
            if (other.connections.contains(node.id) && isNodeUnlocked(other, shellStack)) return true;
        }
        return false;
    }

    /**
     * Both checks count items across the player inventory and the worn shell. The tag requirement
     * is checked only when a tag is set and tagCount is above 0, and each direct requirement must
     * be met by its own stack count. A node with no tag and an empty requirement list passes.
     * Creative mode is not considered here, so nodes and lines are coloured from the items
     * actually held.
     */
    private boolean hasRequiredItems(UpgradeDefinitions.UpgradeNode node, Player player) {
        if (player == null) return false;

        // Check tag requirement
        if (node.tagRequirement != null && node.tagCount > 0) {
            int playerHas = InventoryUtils.countItemByTagAcrossInventoryAndshell(
                    player, ResourceLocation.parse(node.tagRequirement));
            if (playerHas < node.tagCount) {
                return false;
            }
        }

        // Check direct item requirements
        for (ItemStack req : node.requirements) {
            int playerHas = InventoryUtils.countItemAcrossInventoryAndshell(player, req.getItem());
            if (playerHas < req.getCount()) {
                return false;
            }
        }

        return true;
    }

    /**
     * A node tied to a widget type counts as unlocked once that widget is unlocked on the shell
     * and its stored tier level reaches the node's tier. For example, a TIER_III node stays locked
     * while the widget is at TIER_II. All other nodes go to the per-id checks in
     * isSubUpgradeUnlocked.
     */
    private boolean isNodeUnlocked(UpgradeDefinitions.UpgradeNode node, ItemStack shellStack) {
        // Start node is always considered unlocked
        if (node.id.equals("start")) return true;

        // Check widget unlock with tier level
        if (node.widgetType != null) {
            boolean widgetUnlocked = WidgetUnlockSystem.isUnlocked(node.widgetType, shellStack);
            WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(node.widgetType, shellStack);
            return widgetUnlocked && currentTier.getLevel() >= node.tier.getLevel();
        }

        // For nodes without widgetType, check specific sub-upgrade conditions
        return isSubUpgradeUnlocked(node.id, shellStack);
    }

    /**
     * Reads upgrade progress from data components and widget tiers on the given shell stack. An
     * empty stack, meaning no worn shell, makes every sub-upgrade locked, and ids that match no
     * check return false.
     */
    private boolean isSubUpgradeUnlocked(String nodeId, ItemStack shellStack) {
        if (shellStack.isEmpty()) return false;

        // Check furnace performance upgrades
        if (nodeId.startsWith("furnace_smelt_speed_") || nodeId.startsWith("furnace_fuel_eff_")) {
            // Extract level number from node ID (e.g., "furnace_smelt_speed_1" -> 1)
            int level;
            try {
                // A suffix that is not a number, as in furnace_smelt_speed_x, makes the node count
                // as locked instead of throwing.
                level = Integer.parseInt(nodeId.substring(nodeId.lastIndexOf("_") + 1));
            } catch (NumberFormatException e) {
                return false;
            }

            // Calculate which upgrade level is needed:
            // Smelt speed: level 1 = upgrade 1, level 2 = upgrade 3, level 3 = upgrade 5
            // Fuel eff: level 1 = upgrade 2, level 2 = upgrade 4, level 3 = upgrade 6
            int requiredLevel;
            if (nodeId.startsWith("furnace_smelt_speed_")) {
                // For example, furnace_smelt_speed_3 needs a counter of 5 and furnace_fuel_eff_2
                // needs 4. The max raises smelt-speed level 0 to a requirement of 1, and the min
                // caps fuel-efficiency levels above 3 at 6.
                requiredLevel = Math.max(1, 2 * level - 1);  // 1, 3, 5
            } else {
                requiredLevel = Math.min(6, 2 * level);  // 2, 4, 6
            }

            int perfLevel = shellStack.getOrDefault(ModDataComponents.FURNACE_PERF_UPGRADE_LEVEL.get(), 0);
            return perfLevel >= requiredLevel;
        }

        return switch (nodeId) {
            // Dripstone cauldrons
            case "dripstone_1", "dripstone_2", "dripstone_3", "dripstone_4", "dripstone_5" -> {
                // Try command-based unlock first
                String commandId = UpgradeCommandRegistry.getCommandIdForNode(nodeId);
                if (commandId != null) {
                    UpgradeCommand command = UpgradeCommandRegistry.getCommand(commandId);
                    if (command != null) {
                        // Use legacy method for now
                        int cauldronCount = shellStack.getOrDefault(
                                ModDataComponents.DRIP_CAULDRON_COUNT.get(), 0);
                        int requiredCauldrons = Integer.parseInt(nodeId.substring(nodeId.lastIndexOf("_") + 1));
                        yield cauldronCount >= requiredCauldrons;
                    }
                }
                // Fallback to legacy method
                int cauldronCount = shellStack.getOrDefault(
                        ModDataComponents.DRIP_CAULDRON_COUNT.get(), 0);
                int requiredCauldrons = Integer.parseInt(nodeId.substring(nodeId.lastIndexOf("_") + 1));
                yield cauldronCount >= requiredCauldrons;
            }
            // With a registered command, the stored DRIP_AUTO_TRANSFER_ENABLED flag decides.
            // Without one, the node is unlocked once the dripstone farm widget is unlocked at tier
            // II or above.
            case "dripstone_auto_transfer" -> {
                // Try command-based check first
                String autoTransferCommandId = UpgradeCommandRegistry.getCommandIdForNode(nodeId);
                if (autoTransferCommandId != null) {
                    UpgradeCommand autoTransferCommand = UpgradeCommandRegistry.getCommand(autoTransferCommandId);
                    if (autoTransferCommand != null) {
                        // Use legacy method for now
                        boolean alreadyEnabled = shellStack.getOrDefault(
                                ModDataComponents.DRIP_AUTO_TRANSFER_ENABLED.get(), false);
                        yield alreadyEnabled;
                    }
                }
                // Fallback to widget tier check
                if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM, shellStack)) {
                    yield false;
                }
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_II.getLevel();
            }

            // Collector
            case "collector_unlock" -> WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.COLLECTOR, shellStack);
            // Tier cases compare the widget's stored tier level with the named tier, so a higher
            // tier also satisfies every lower-tier node of the same widget. The _unlock cases only
            // ask whether the widget is unlocked at all.
            case "collector_tier2" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.COLLECTOR, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_II.getLevel();
            }

            // Furnace
            case "furnace_unlock" -> WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
            case "furnace_tier2" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_II.getLevel();
            }
            // Furnace performance upgrades (handled by the general check at the top)
            case "furnace_smelt_speed_1", "furnace_fuel_eff_1", "furnace_smelt_speed_2",
                 "furnace_fuel_eff_2", "furnace_smelt_speed_3", "furnace_fuel_eff_3" -> {
                // Already handled above by the startsWith check
                yield false;
            }
            // Furnace template slots (sequential unlocks)
            case "furnace_template_1" -> {
                // Template slots unlock in order against one counter,
                // FURNACE_EXTRA_TEMPLATE_SLOTS. furnace_template_n needs at least n extra slots,
                // and the tag puller needs 5.
                int templateSlots = shellStack.getOrDefault(
                        ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
                yield templateSlots >= 1;
            }
            case "furnace_template_2" -> {
                int templateSlots = shellStack.getOrDefault(
                        ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
                yield templateSlots >= 2;
            }
            case "furnace_template_3" -> {
                int templateSlots = shellStack.getOrDefault(
                        ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
                yield templateSlots >= 3;
            }
            case "furnace_template_4" -> {
                int templateSlots = shellStack.getOrDefault(
                        ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
                yield templateSlots >= 4;
            }
            case "furnace_tag_puller" -> {
                // Tag Puller Unlock: requires 5 template slots already unlocked
                int templateSlots = shellStack.getOrDefault(
                        ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
                yield templateSlots >= 5;
            }

            // Guardian
            case "guardian_leather" -> WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
            // Guardian nodes map to tiers II through X in order, from guardian_gold up to
            // guardian_invisibility; guardian_leather only needs the widget to be unlocked.
            case "guardian_gold" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_II.getLevel();
            }
            case "guardian_iron" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_III.getLevel();
            }
            case "guardian_diamond" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_IV.getLevel();
            }
            case "guardian_netherite" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_V.getLevel();
            }
            case "guardian_light" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_VI.getLevel();
            }
            case "guardian_powder_snow" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_VII.getLevel();
            }
            case "guardian_piglin" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_VIII.getLevel();
            }
            case "guardian_slowfall" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_IX.getLevel();
            }
            case "guardian_invisibility" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_X.getLevel();
            }

            // Teleporter
            case "teleporter_unlock" -> WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.TELEPORTER, shellStack);
            // Teleporter nodes for nether, near, pocket and end require tiers II to V in that
            // order.
            case "teleporter_nether" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_II.getLevel();
            }
            case "teleporter_near" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_III.getLevel();
            }
            case "teleporter_pocket" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_IV.getLevel();
            }
            case "teleporter_end" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_V.getLevel();
            }

            // Fluid Tank
            case "fluid_unlock" -> WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
            // Each fluid_tierN node needs tier N of the fluid tank widget, up to TIER_VIII.
            case "fluid_tier2" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_II.getLevel();
            }
            case "fluid_tier3" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_III.getLevel();
            }
            case "fluid_tier4" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_IV.getLevel();
            }
            case "fluid_tier5" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_V.getLevel();
            }
            case "fluid_tier6" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_VI.getLevel();
            }
            case "fluid_tier7" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_VII.getLevel();
            }
            case "fluid_tier8" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_VIII.getLevel();
            }

            // Crafting Table
            case "crafting_2x2" -> WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shellStack);
            case "crafting_3x3" -> {
                var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_II.getLevel();
            }

            // Auto Crafter
            case "auto_crafter_unlock" -> shellStack.getOrDefault(
                    ModDataComponents.AUTO_CRAFTER_UNLOCKED.get(), false);

            // Default: not unlocked
            default -> false;
        };
    }

    /**
     * Draws the selected node's panel on the right edge: icon and title, wrapped description,
     * requirements with live counts, and an unlock button whose state and position depend on
     * everything above it. It also records the close and unlock button rectangles that
     * mouseClicked tests. It returns without drawing if the id no longer resolves or there is no
     * player.
     */
    private void drawDetailsPanel(GuiGraphics g, int sw, int sh, int mouseX, int mouseY) {
        UpgradeDefinitions.UpgradeNode node = UpgradeDefinitions.getNode(selectedNodeId);
        if (node == null) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        ItemStack shellStack = ShellItem.findWornshell(player);

        detailsPanelW = 280;
        detailsPanelH = sh;  // Full height
        detailsPanelX = sw - detailsPanelW;
        detailsPanelY = 0;

        // Use pushPose/popPose to isolate rendering and avoid interference
        PoseStack pose = g.pose();
        pose.pushPose();
        // The panel is moved forward in z and drawn with depth testing off so it covers the item
        // icons drawn by drawNodes. Depth testing is switched back on just before the final pop,
        // so no return may be placed between the two calls.
        pose.translate(0, 0, 200);  // Push to front

        // Temporarily disable depth testing
        RenderSystem.disableDepthTest();

        // Draw left border (thin gray line)
        g.fill(detailsPanelX - 1, detailsPanelY, detailsPanelX, detailsPanelH, 0xFF404040);

        // Single semi-transparent background fill for the panel
        g.fill(detailsPanelX, detailsPanelY, detailsPanelX + detailsPanelW, detailsPanelH, 0xE0202020);

        int contentX = detailsPanelX + 12;  // Padding inside
        int contentY = 12;  // Start from top with some padding

        // Close button (X) - top right corner
        closeButtonX = detailsPanelX + detailsPanelW - 32;
        closeButtonY = 8;
        boolean closeHovered = mouseX >= closeButtonX && mouseX <= closeButtonX + closeButtonW &&
                               mouseY >= closeButtonY && mouseY <= closeButtonY + closeButtonH;
        g.fill(closeButtonX, closeButtonY, closeButtonX + closeButtonW, closeButtonY + closeButtonH,
                closeHovered ? 0xFF505050 : 0xFF3A3A3A);
        g.drawString(font, "×", closeButtonX + 8, closeButtonY + 8, 0xFFFFFFFF);

        // Item icon + title
        if (!node.icon.isEmpty()) {
            PoseStack itemPose = g.pose();
            itemPose.pushPose();
            // A z of 100, inside the panel's pose at z 200, keeps the item in front of the panel
            // fill.
            itemPose.translate(contentX, contentY, 100);
            g.renderItem(node.icon, 0, 0);
            itemPose.popPose();
        }

        String title = Component.translatable(node.titleKey).getString();
        g.drawString(font, title, contentX + 24, contentY + 4, 0xFFFFFFFF);
        // The 28-pixel step below the title row leaves room for the 16-pixel icon.
        contentY += 28;

        // Description (wrapped)
        String desc = Component.translatable(node.descriptionKey).getString();
        // The wrap width leaves 12 pixels of padding on each side of the 280-pixel panel, so text
        // gets 256 pixels.
        List<String> descLines = wrapText(desc, detailsPanelW - 24);
        for (String line : descLines) {
            g.drawString(font, line, contentX, contentY, 0xFFAAAAAA);
            contentY += 12;
        }
        contentY += 8;

        // Requirements - show if node has any requirements
        if (!node.requirements.isEmpty() || node.tagRequirement != null) {
            g.drawString(font, Component.translatable("nomadsshell.ui.requirements").getString(), contentX, contentY, 0xFFCCCCCC);
            contentY += 14;

            // Show tag requirement with cycling icons
            if (node.tagRequirement != null && node.tagCount > 0) {
                // Get expanded list of items from tag
                List<Item> applicableItems = InventoryUtils.getTagExpansion(node.tagRequirement);

                // Cycle through items based on time (change every 1.5 seconds)
                int cycleIndex = 0;
                if (!applicableItems.isEmpty()) {
                    long currentTime = System.currentTimeMillis();
                    // The item shown changes every 1500 ms and wraps around, so with 3 matching
                    // items the cycle repeats every 4.5 seconds. With no matching items,
                    // cobblestone is shown instead.
                    cycleIndex = (int)((currentTime / 1500) % applicableItems.size());
                }

                PoseStack tagPose = g.pose();
                tagPose.pushPose();
                tagPose.translate(contentX, contentY, 100);

                // Display the currently cycling item
                Item displayItem = applicableItems.isEmpty() ? Items.COBBLESTONE : applicableItems.get(cycleIndex);
                g.renderItem(new ItemStack(displayItem), 0, 0);
                tagPose.popPose();

                // Show tag name and requirement
                int playerHas = InventoryUtils.countItemByTagAcrossInventoryAndshell(
                        player, ResourceLocation.parse(node.tagRequirement));
                int required = node.tagCount;

                // Get the tag's display name from translation file
                // Format: "nomadsshell.tag.{tag_id_with_dot}"
                String tagTranslationKey = "nomadsshell.tag." + node.tagRequirement.replace(":", ".");
                Component tagNameComponent = Component.translatable(tagTranslationKey);

                String reqText = required + "x " + tagNameComponent.getString();
                g.drawString(font, reqText, contentX + 20, contentY + 4, 0xFFFFFFFF);

                // Show player's count with color coding and translation
                Component countComponent = Component.translatable("nomadsshell.upgrade.requirement.you_have", playerHas);
                int textColor = playerHas >= required ? 0xFF00FF00 : 0xFFFF0000;  // Green if has enough, red if not
                g.drawString(font, countComponent.getString(), contentX + 20, contentY + 16, textColor);

                contentY += 32;
            }

            // Show direct item requirements
            for (ItemStack req : node.requirements) {
                // Item icon
                PoseStack reqPose = g.pose();
                reqPose.pushPose();
                reqPose.translate(contentX, contentY, 100);
                g.renderItem(req, 0, 0);
                reqPose.popPose();

                // Requirement text
                int playerHas = InventoryUtils.countItemAcrossInventoryAndshell(player, req.getItem());
                int required = req.getCount();

                String reqText = required + "x " + req.getHoverName().getString();
                g.drawString(font, reqText, contentX + 20, contentY + 4, 0xFFFFFFFF);

                // Show player's count with color coding
                String countText = Component.translatable("nomadsshell.ui.you_have", playerHas).getString();
                int textColor = playerHas >= required ? 0xFF00FF00 : 0xFFFF0000;  // Green if has enough, red if not
                g.drawString(font, countText, contentX + 20, contentY + 16, textColor);

                contentY += 32;
            }
        }

        contentY += 12;

        // Unlock button - put it right after content
        boolean unlocked = isNodeUnlocked(node, shellStack);
        boolean available = isNodeAvailable(node, shellStack);

        // The button follows the content, so its height on screen varies with the description
        // length and the number of requirements.
        unlockButtonX = contentX;
        unlockButtonY = contentY;

        // Three states: green when unlocked; blue when available and affordable, lighter on hover;
        // dark gray with dimmed text when items are missing or the node is still locked.
        if (unlocked) {
            g.fill(unlockButtonX, unlockButtonY, unlockButtonX + unlockButtonW, unlockButtonY + unlockButtonH, 0xFF2D8A2D);
            String text = Component.translatable("nomadsshell.ui.unlocked").getString();
            int textW = font.width(text);
            g.drawString(font, text, unlockButtonX + (unlockButtonW - textW) / 2, unlockButtonY + 8, 0xFFFFFFFF);
        } else if (available) {
            // Check if player has required items - creative players skip the check
            boolean isCreative = player != null && player.getAbilities().instabuild;

            boolean hasRequiredItems = isCreative;  // Creative players always have items
            if (!isCreative) {
                // Check tag requirement
                hasRequiredItems = true;
                if (node.tagRequirement != null && node.tagCount > 0) {
                    int playerHas = InventoryUtils.countItemByTagAcrossInventoryAndshell(
                            player, ResourceLocation.parse(node.tagRequirement));
                    if (playerHas < node.tagCount) {
                        hasRequiredItems = false;
                    }
                }
                // Check direct item requirements
                if (hasRequiredItems) {
                    for (ItemStack req : node.requirements) {
                        int playerHas = InventoryUtils.countItemAcrossInventoryAndshell(player, req.getItem());
                        if (playerHas < req.getCount()) {
                            hasRequiredItems = false;
                            break;
                        }
                    }
                }
            }

            boolean btnHovered = mouseX >= unlockButtonX && mouseX <= unlockButtonX + unlockButtonW &&
                                 mouseY >= unlockButtonY && mouseY <= unlockButtonY + unlockButtonH;
            // Disable button if in survival and don't have items
            int btnColor = hasRequiredItems ? (btnHovered ? 0xFF6AB6FF : 0xFF4A9EFF) : 0xFF404040;
            g.fill(unlockButtonX, unlockButtonY, unlockButtonX + unlockButtonW, unlockButtonY + unlockButtonH, btnColor);
            String text = hasRequiredItems ? Component.translatable("nomadsshell.ui.unlock").getString() : Component.translatable("nomadsshell.ui.need_items").getString();
            int textW = font.width(text);
            int textColor = hasRequiredItems ? 0xFFFFFFFF : 0xFF808080;
            g.drawString(font, text, unlockButtonX + (unlockButtonW - textW) / 2, unlockButtonY + 8, textColor);
        } else {
            g.fill(unlockButtonX, unlockButtonY, unlockButtonX + unlockButtonW, unlockButtonY + unlockButtonH, 0xFF404040);
            String text = Component.translatable("nomadsshell.ui.locked").getString();
            int textW = font.width(text);
            g.drawString(font, text, unlockButtonX + (unlockButtonW - textW) / 2, unlockButtonY + 8, 0xFF808080);
        }

        // Re-enable depth testing and pop pose
        RenderSystem.enableDepthTest();
        pose.popPose();
    }

    /**
     * Fills lines greedily. A line ends when adding the next word would go past maxWidth, unless
     * the line is still empty, so a word wider than maxWidth gets a line of its own. The width
     * test measures the line and the word without the joining space. An empty string yields an
     * empty list, because its only word is empty and nothing is ever added to the line.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            if (font.width(currentLine + word) > maxWidth && currentLine.length() > 0) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder();
            }
            if (currentLine.length() > 0) currentLine.append(" ");
            currentLine.append(word);
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    /**
     * Three 32-pixel buttons stacked with 8-pixel gaps in the bottom-right corner, the first
     * starting 144 pixels above the bottom edge. For a screen height of 240 they span y 96 to 128,
     * 136 to 168 and 176 to 208. mouseClicked repeats this layout for its hit tests, so the two
     * must change together.
     */
    private void drawZoomControls(GuiGraphics g, int sw, int sh, int mouseX, int mouseY) {
        int btnSize = 32;
        int btnX = sw - 48;
        int btnY = sh - 48;

        // Zoom in
        btnY -= btnSize * 3;
        boolean zoomInHovered = mouseX >= btnX && mouseX <= btnX + btnSize && mouseY >= btnY && mouseY <= btnY + btnSize;
        g.fill(btnX, btnY, btnX + btnSize, btnY + btnSize, zoomInHovered ? 0xFF505050 : 0xFF3A3A3A);
        g.drawString(font, "+", btnX + 12, btnY + 12, 0xFFFFFFFF);

        // Zoom out
        btnY += btnSize + 8;
        boolean zoomOutHovered = mouseX >= btnX && mouseX <= btnX + btnSize && mouseY >= btnY && mouseY <= btnY + btnSize;
        g.fill(btnX, btnY, btnX + btnSize, btnY + btnSize, zoomOutHovered ? 0xFF505050 : 0xFF3A3A3A);
        g.drawString(font, "-", btnX + 13, btnY + 12, 0xFFFFFFFF);

        // Reset
        btnY += btnSize + 8;
        boolean resetHovered = mouseX >= btnX && mouseX <= btnX + btnSize && mouseY >= btnY && mouseY <= btnY + btnSize;
        g.fill(btnX, btnY, btnX + btnSize, btnY + btnSize, resetHovered ? 0xFF505050 : 0xFF3A3A3A);
        g.drawString(font, "○", btnX + 11, btnY + 12, 0xFFFFFFFF);
    }

    /**
     * A fixed 32-pixel button 16 pixels in from the top-left corner; mouseClicked tests the same
     * rectangle.
     */
    private void drawCloseButton(GuiGraphics g, int sw, int sh, int mouseX, int mouseY) {
        int btnSize = 32;
        int btnX = 16;
        int btnY = 16;

        boolean hovered = mouseX >= btnX && mouseX <= btnX + btnSize && mouseY >= btnY && mouseY <= btnY + btnSize;
        g.fill(btnX, btnY, btnX + btnSize, btnY + btnSize, hovered ? 0xFF505050 : 0xFF3A3A3A);
        g.drawString(font, "✕", btnX + 10, btnY + 12, 0xFFFFFFFF);
    }

    /**
     * In compact mode, a click is checked against the pin button, then the title bar (whose drag
     * the superclass handles), and a left click anywhere else on the widget opens the tree. In the
     * tree, checks run in a fixed order and the first hit wins: tree close, panel close, unlock,
     * zoom in, zoom out, reset, a visible node, then the start of a pan. Non-left clicks that miss
     * every control go to the superclass.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!fullscreenOpen) {
            // Pin button
            int x = getX(), y = getY(), w = width;
            // The pin hit area is an 8-pixel square set 2 pixels in from the top-right corner of
            // the title bar.
            int pinX = x + w - 8 - 2, pinY = y + 2;
            if (mouseX >= pinX && mouseX <= pinX + 8 && mouseY >= pinY && mouseY <= pinY + 8) {
                togglePin();
                return true;
            }

            // Drag on title bar
            if (isTitleBarHovered((int)mouseX, (int)mouseY)) {
                return super.mouseClicked(mouseX, mouseY, button);
            }

            // Open fullscreen
            if (button == 0 && isMouseOver(mouseX, mouseY)) {
                fullscreenOpen = true;
                return true;
            }
        } else {
            // Hit tests run in scaled GUI pixels, the same space the controls are drawn in.
            Minecraft mc = Minecraft.getInstance();
            int sw = mc.getWindow().getGuiScaledWidth();
            int sh = mc.getWindow().getGuiScaledHeight();

            // Close button click (top-left)
            int closeBtnX = 16, closeBtnY = 16, closeBtnSize = 32;
            if (mouseX >= closeBtnX && mouseX <= closeBtnX + closeBtnSize &&
                mouseY >= closeBtnY && mouseY <= closeBtnY + closeBtnSize) {
                // Closing the tree keeps the zoom and the pan, so reopening it shows the same
                // view, without the panel.
                fullscreenOpen = false;
                showDetailsPanel = false;
                return true;
            }

            // Details panel close button
            if (showDetailsPanel && mouseX >= closeButtonX && mouseX <= closeButtonX + closeButtonW &&
                mouseY >= closeButtonY && mouseY <= closeButtonY + closeButtonH) {
                showDetailsPanel = false;
                selectedNodeId = null;
                return true;
            }

            // Unlock button
            if (showDetailsPanel && mouseX >= unlockButtonX && mouseX <= unlockButtonX + unlockButtonW &&
                mouseY >= unlockButtonY && mouseY <= unlockButtonY + unlockButtonH) {
                handleUnlockClick();
                return true;
            }

            // Zoom controls
            int btnSize = 32;
            int btnX = sw - 48;
            int btnY = sh - 48 - btnSize * 3;  // Zoom in
            if (mouseX >= btnX && mouseX <= btnX + btnSize && mouseY >= btnY && mouseY <= btnY + btnSize) {
                // Each button click steps the zoom by 0.2, twice the 0.1 of one scroll notch.
                zoom = UpgradeGridConfig.clampZoom(zoom + 0.2f);
                return true;
            }
            btnY += btnSize + 8;  // Zoom out
            if (mouseX >= btnX && mouseX <= btnX + btnSize && mouseY >= btnY && mouseY <= btnY + btnSize) {
                zoom = UpgradeGridConfig.clampZoom(zoom - 0.2f);
                return true;
            }
            btnY += btnSize + 8;  // Reset
            if (mouseX >= btnX && mouseX <= btnX + btnSize && mouseY >= btnY && mouseY <= btnY + btnSize) {
                zoom = 1.0f;
                panX = 0;
                panY = 0;
                return true;
            }

            // Node click or start panning
            if (button == 0) {
                // Check if clicked on node
                LocalPlayer player = mc.player;
                if (player != null) {
                    ItemStack shellStack = ShellItem.findWornshell(player);

                    // Hidden nodes are skipped so they cannot be selected, and the first visible
                    // node under the cursor in getAllNodes order wins.
                    for (UpgradeDefinitions.UpgradeNode node : UpgradeDefinitions.getAllNodes()) {
                        if (!node.alwaysVisible && !canSeeNode(node, shellStack)) continue;

                        int worldX = UpgradeGridConfig.gridToPixel(node.gridX);
                        int worldY = UpgradeGridConfig.gridToPixelY(node.gridY);
                        // These sizes must match drawNodes, 48 for the start node and 24
                        // otherwise, or clicks would not line up with the drawn squares.
                        int nodeSize = node.id.equals("start") ? 48 : 24;

                        if (isNodeHovered(worldX, worldY, (int)mouseX, (int)mouseY, sw, sh, nodeSize)) {
                            selectedNodeId = node.id;
                            showDetailsPanel = true;
                            return true;
                        }
                    }
                }

                // Start panning
                panning = true;
                panStartMouseX = (int)mouseX;
                panStartMouseY = (int)mouseY;
                panStartX = panX;
                panStartY = panY;
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the left button ends a pan; any other release, or a release when no pan is
        // active, goes to the superclass.
        if (panning && button == 0) {
            panning = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The offset is taken from the press position rather than summed from dragX and dragY, so
        // rounding does not add up. Pressing at x 100 with panX 30 and dragging to x 140 gives
        // panX 70.
        if (panning) {
            panX = panStartX + ((int)mouseX - panStartMouseX);
            panY = panStartY + ((int)mouseY - panStartMouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Applies only in the tree: one notch up (scrollY 1) adds 0.1 to the zoom, clamped, and
        // the event is consumed.
        if (fullscreenOpen) {
            float zoomDelta = (float)scrollY * 0.1f;
            zoom = UpgradeGridConfig.clampZoom(zoom + zoomDelta);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Rechecks the selected node against the current shell. It must be available and locked, and
     * players not in creative must hold every tag and item requirement; otherwise nothing is sent.
     * The request is then routed by widget type first, then by a registered command, then by the
     * per-id packets in handleSubUpgradeUnlock.
     */
    private void handleUnlockClick() {
        if (selectedNodeId == null) return;

        UpgradeDefinitions.UpgradeNode node = UpgradeDefinitions.getNode(selectedNodeId);
        if (node == null) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        ItemStack shellStack = ShellItem.findWornshell(player);

        // Both conditions are needed because the unlock rectangle accepts clicks even while the
        // button shows the unlocked or locked state.
        if (isNodeAvailable(node, shellStack) && !isNodeUnlocked(node, shellStack)) {
            // Check if player is in creative mode
            boolean isCreative = player.getAbilities().instabuild;

            // Check if player has enough items (skip check for creative)
            boolean hasRequiredItems = isCreative;
            if (!isCreative) {
                hasRequiredItems = true;

                // Check tag requirement
                if (node.tagRequirement != null && node.tagCount > 0) {
                    int playerHas = InventoryUtils.countItemByTagAcrossInventoryAndshell(
                            player, ResourceLocation.parse(node.tagRequirement));
                    if (playerHas < node.tagCount) {
                        hasRequiredItems = false;
                    }
                }

                // Check direct item requirements
                if (hasRequiredItems) {
                    for (ItemStack req : node.requirements) {
                        int playerHas = InventoryUtils.countItemAcrossInventoryAndshell(player, req.getItem());
                        if (playerHas < req.getCount()) {
                            hasRequiredItems = false;
                            break;
                        }
                    }
                }

                if (!hasRequiredItems) {
                    // Missing items - nothing is sent
                    return;
                }
            }

            // Send purchase packet to server
            if (node.widgetType != null) {
                PacketDistributor.sendToServer(new PurchaseWidgetPacket(node.widgetType, node.tier));
            } else {
                // For sub-upgrades without widgetType, try command system first
                String commandId = UpgradeCommandRegistry.getCommandIdForNode(node.id);
                if (commandId != null) {
                    // The command id and the node id go to the server. The same command also runs
                    // at once on the client's copy of the worn shell, so the tree can change
                    // without waiting for the server; the client run passes null as its second
                    // argument.
                    PacketDistributor.sendToServer(new ExecuteUpgradeCommandPacket(commandId, node.id));

                    // Client-side command execution for instant visual feedback
                    ItemStack clientShellStack = ShellItem.findWornshell(player);
                    if (!clientShellStack.isEmpty()) {
                        executeCommandClientSide(commandId, clientShellStack);
                    }
                } else {
                    // Fallback to legacy packet system
                    handleSubUpgradeUnlock(node.id, player);
                }
            }
            nodeUnlockCache.clear();  // Invalidate cache after unlock
            cachedShellStack = ItemStack.EMPTY;  // Invalidate cached shell stack
        }
    }

    /**
     * Execute command client-side for instant visual feedback.
     * The same command is also sent to the server.
     *
     * @param commandId The command ID to execute
     * @param shellStack The shell stack to execute the command on
     */
    private void executeCommandClientSide(String commandId, ItemStack shellStack) {
        // An id that resolves to no command is ignored, and nothing changes locally.
        UpgradeCommand command = UpgradeCommandRegistry.getCommand(commandId);

        if (command != null) {
            command.execute(shellStack, null);
        }
    }

    /**
     * Handle sub-upgrades that don't require widget tier purchases.
     * These are additional features like auto-transfer, slot upgrades, etc.
     */
    private void handleSubUpgradeUnlock(String nodeId, Player player) {
        // Furnace Performance Upgrades (Smelt Speed & Fuel Efficiency)
        if (nodeId.startsWith("furnace_smelt_speed_") || nodeId.startsWith("furnace_fuel_eff_")) {
            // The same packet, built with no arguments, is sent for every smelt-speed and
            // fuel-efficiency node, so the node id is not part of the request.
            PacketDistributor.sendToServer(new PurchaseFurnacePerfUpgradePacket());
            return;
        }

        switch (nodeId) {
            // Furnace Slot Upgrades
            case "furnace_template_1", "furnace_template_2", "furnace_template_3", "furnace_template_4", "furnace_tag_puller" -> {
                // Send packet PurchaseFurnaceSlotUpgradePacket to server
                PurchaseFurnaceSlotUpgradePacket packet = new PurchaseFurnaceSlotUpgradePacket();
                PacketDistributor.sendToServer(packet);
            }

            // Dripstone Cauldron Upgrades
            case "dripstone_2", "dripstone_3", "dripstone_4", "dripstone_5" -> {
                // Send packet PurchaseDripstoneCauldronPacket to server
                PurchaseDripstoneCauldronPacket packet = new PurchaseDripstoneCauldronPacket();
                PacketDistributor.sendToServer(packet);
            }

            // Dripstone Auto-Transfer
            case "dripstone_auto_transfer" -> {
                // Auto-transfer is bought as tier II of the dripstone farm widget, the same tier
                // that the fallback check in isSubUpgradeUnlocked reads.
                PacketDistributor.sendToServer(new PurchaseWidgetPacket(WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM,
                        WidgetUnlockSystem.WidgetTier.TIER_II));
            }

            // Unknown upgrade
            default -> {
                if (player != null) {
                    // An id with no command and no case here only produces a chat message, and no
                    // packet is sent.
                    Component msg = Component.translatable("nomadsshell.ui.unknown_upgrade", nodeId);
                    player.sendSystemMessage(msg);
                }
            }
        }
    }

    public boolean isFullscreenOpen() {
        return fullscreenOpen;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narration always reads the upgrade tree title, whether the widget is compact or the tree
        // is open.
        output.add(NarratedElementType.TITLE,
                Component.translatable("nomadsshell.widget.upgrade_tree"));
    }
}
