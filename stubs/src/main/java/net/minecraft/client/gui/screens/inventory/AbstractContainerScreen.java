// Stand-in for the host (Minecraft): a screen over a container menu; turns clicks and keys into slot clicks as the host does.
package net.minecraft.client.gui.screens.inventory;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    @Nullable
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;
    private final Set<Slot> quickCraftSlots = new LinkedHashSet<>();
    private boolean isQuickCrafting;
    private int quickCraftingType;
    private int quickCraftingButton;
    private boolean skipNextRelease;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = playerInventory.getDisplayName();
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public T getMenu() { return menu; }

    @Override
    protected void init() {
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate((float) leftPos, (float) topPos, 0.0F);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            renderSlot(guiGraphics, slot);
            if (isHovering(slot, mouseX, mouseY)) hoveredSlot = slot;
        }
        renderLabels(guiGraphics, mouseX, mouseY);
        guiGraphics.pose().popPose();
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(font, title, titleLabelX, titleLabelY, 4210752, false);
        guiGraphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 4210752, false);
    }

    protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            guiGraphics.renderTooltip(font, hoveredSlot.getItem(), mouseX, mouseY);
        }
    }

    protected void renderSlot(GuiGraphics guiGraphics, Slot slot) {
        guiGraphics.renderItem(slot.getItem(), slot.x, slot.y);
    }

    private boolean isHovering(Slot slot, double mouseX, double mouseY) {
        return isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY);
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        mouseX -= leftPos;
        mouseY -= topPos;
        return mouseX >= x - 1 && mouseX < x + width + 1 && mouseY >= y - 1 && mouseY < y + height + 1;
    }

    @Nullable
    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (isHovering(slot, mouseX, mouseY) && slot.isActive()) return slot;
        }
        return null;
    }

    @Nullable
    public Slot getSlotUnderMouse() { return hoveredSlot; }

    public int getGuiLeft() { return leftPos; }

    public int getGuiTop() { return topPos; }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton) {
        return mouseX < guiLeft || mouseY < guiTop || mouseX >= guiLeft + imageWidth || mouseY >= guiTop + imageHeight;
    }

    private int clickedSlotId(@Nullable Slot slot, double mouseX, double mouseY, int button) {
        if (slot != null) return slot.index;
        return hasClickedOutside(mouseX, mouseY, leftPos, topPos, button) ? -999 : -1;
    }

    /**
     * Double clicks are not detected here, so no PICKUP_ALL click is ever sent; in the host, a
     * second quick left click on a slot gathers matching items onto the cursor.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        skipNextRelease = false;
        if (button != 0 && button != 1 && button != 2) return true;
        Slot slot = findSlot(mouseX, mouseY);
        int slotId = clickedSlotId(slot, mouseX, mouseY, button);
        if (slotId == -1 || isQuickCrafting) return true;
        if (menu.getCarried().isEmpty()) {
            if (button == 2) {
                slotClicked(slot, slotId, button, ClickType.CLONE);
            } else {
                boolean quickMove = slotId != -999 && hasShiftDown();
                slotClicked(slot, slotId, button, quickMove ? ClickType.QUICK_MOVE : slotId == -999 ? ClickType.THROW : ClickType.PICKUP);
            }
            skipNextRelease = true;
        } else {
            isQuickCrafting = true;
            quickCraftingButton = button;
            quickCraftSlots.clear();
            quickCraftingType = button == 0 ? 0 : button == 1 ? 1 : 2;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        Slot slot = findSlot(mouseX, mouseY);
        ItemStack carried = menu.getCarried();
        if (isQuickCrafting && slot != null && !carried.isEmpty()
                && (carried.getCount() > quickCraftSlots.size() || quickCraftingType == 2)
                && AbstractContainerMenu.canItemQuickReplace(slot, carried, true)
                && slot.mayPlace(carried) && menu.canDragTo(slot)) {
            quickCraftSlots.add(slot);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        super.mouseReleased(mouseX, mouseY, button);
        Slot slot = findSlot(mouseX, mouseY);
        int slotId = clickedSlotId(slot, mouseX, mouseY, button);
        if (isQuickCrafting && quickCraftingButton != button) {
            isQuickCrafting = false;
            quickCraftSlots.clear();
            skipNextRelease = true;
            return true;
        }
        if (skipNextRelease) {
            skipNextRelease = false;
            return true;
        }
        if (isQuickCrafting && !quickCraftSlots.isEmpty()) {
            slotClicked(null, -999, AbstractContainerMenu.getQuickcraftMask(0, quickCraftingType), ClickType.QUICK_CRAFT);
            for (Slot dragged : quickCraftSlots) {
                slotClicked(dragged, dragged.index, AbstractContainerMenu.getQuickcraftMask(1, quickCraftingType), ClickType.QUICK_CRAFT);
            }
            slotClicked(null, -999, AbstractContainerMenu.getQuickcraftMask(2, quickCraftingType), ClickType.QUICK_CRAFT);
        } else if (!menu.getCarried().isEmpty() && slotId != -1) {
            if (button == 2) {
                slotClicked(slot, slotId, button, ClickType.CLONE);
            } else {
                boolean quickMove = slotId != -999 && hasShiftDown();
                slotClicked(slot, slotId, button, quickMove ? ClickType.QUICK_MOVE : ClickType.PICKUP);
            }
        }
        isQuickCrafting = false;
        return true;
    }

    protected void slotClicked(@Nullable Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) slotId = slot.index;
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, mouseButton, type, minecraft.player);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        // This stub closes on a fixed E key, where the host matches the player's bound inventory
        // key, so a rebound key does not close this screen.
        if (keyCode == GLFW.GLFW_KEY_E) {
            onClose();
            return true;
        }
        boolean handled = checkHotbarKeyPressed(keyCode, scanCode);
        // A fixed Q key here; the host uses the bound drop key.
        if (keyCode == GLFW.GLFW_KEY_Q) {
            if (hoveredSlot != null && hoveredSlot.hasItem()) {
                slotClicked(hoveredSlot, hoveredSlot.index, hasControlDown() ? 1 : 0, ClickType.THROW);
            }
            handled = true;
        }
        return handled;
    }

    protected boolean checkHotbarKeyPressed(int keyCode, int scanCode) {
        if (!menu.getCarried().isEmpty() || hoveredSlot == null) return false;
        // F and 1 to 9 are fixed keys here, whereas the host reads the bound offhand-swap and
        // hotbar keys.
        if (keyCode == GLFW.GLFW_KEY_F) {
            slotClicked(hoveredSlot, hoveredSlot.index, 40, ClickType.SWAP);
            return true;
        }
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            slotClicked(hoveredSlot, hoveredSlot.index, keyCode - GLFW.GLFW_KEY_1, ClickType.SWAP);
            return true;
        }
        return false;
    }

    @Override
    public final void tick() {
        super.tick();
        containerTick();
    }

    protected void containerTick() { }

    @Override
    public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }
}
