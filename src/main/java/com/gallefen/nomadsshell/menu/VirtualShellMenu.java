package com.gallefen.nomadsshell.menu;

import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.inventory.VirtualInventory;
import com.gallefen.nomadsshell.item.ShellItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class VirtualShellMenu extends AbstractContainerMenu implements IShellMenu {
    private final ItemStack shellStack;
    private VirtualInventory virtualInventory;
    private int shellWidth;
    private int shellHeight; // Total height of the shell
    private int totalSlots;
    private int scrollOffset = 0;
    private int maxVisibleRows;
    private boolean needsScrolling;
    private int slotsPerRow;
    private int visibleRows;
    private int startColumn = 0; // Starting column of the current tab
    private final Inventory playerInventory;
    
    // Constructor for client
    public VirtualShellMenu(int containerId, net.minecraft.world.entity.player.Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        super(com.gallefen.nomadsshell.init.ModMenuTypes.VIRTUAL_shell_MENU.get(), containerId);
        
        this.playerInventory = playerInventory;
        
        // Get the worn shell
        ItemStack wornshell = ShellItem.findWornshell(playerInventory.player);
        this.shellStack = wornshell;
        
        // Initialize virtual inventory and dimensions
        if (!wornshell.isEmpty() && wornshell.getItem() instanceof ShellItem shellItem) {
            this.shellWidth = shellItem.getWidth(wornshell);
            this.shellHeight = shellItem.getHeight(wornshell);
            this.virtualInventory = ShellItem.getVirtualInventory(wornshell);
        } else {
            // Fallback to default values
            this.shellWidth = 9;
            this.shellHeight = 4;
            this.virtualInventory = new VirtualInventory(9, 4);
        }
        
        initialiseComputedFields();
        setupSlots(playerInventory);
    }
    
    // Constructor for server
    public VirtualShellMenu(int containerId, net.minecraft.world.entity.player.Inventory playerInventory, ItemStack shellStack) {
        super(com.gallefen.nomadsshell.init.ModMenuTypes.VIRTUAL_shell_MENU.get(), containerId);
        
        this.playerInventory = playerInventory;
        this.shellStack = shellStack;
        this.virtualInventory = ShellItem.getVirtualInventory(shellStack);
        
        
        if (shellStack.getItem() instanceof ShellItem shellItem) {
            this.shellWidth = shellItem.getWidth(shellStack);
            this.shellHeight = shellItem.getHeight(shellStack);
        } else {
            // Fallback to default values
            this.shellWidth = 9;
            this.shellHeight = 4;
        }
        
        initialiseComputedFields();
        setupSlots(playerInventory);
    }
    
    private void initialiseComputedFields() {
        this.totalSlots = shellWidth * shellHeight;
        // Compute tabs/columns first, then rows for overlay mode and config
        this.slotsPerRow = computeVisibleColumnsAndStart();
        this.maxVisibleRows = calculateMaxVisibleRows();
        this.visibleRows = computeVisibleRows();
        // Scrolling is enabled only when some rows fall outside the visible window. scroll()
        // ignores input otherwise.
        this.needsScrolling = shellHeight > visibleRows;
        // Ensure scroll offset is valid after layout changes (e.g., config resize)
        this.scrollOffset = Math.min(this.scrollOffset, Math.max(0, this.shellHeight - this.visibleRows));
    }
    
    private int calculateMaxVisibleRows() {
        int displayMode = OverlayConfig.getDisplayMode();
        
        // For config mode, use the config settings
        if (displayMode == 1 || displayMode == 3) { // Config or Both mode
            int configHeight = OverlayConfig.SETTINGS_VISIBLE_HEIGHT.get();
            if (configHeight > 0) {
                return Math.min(configHeight, shellHeight);
            }
        }
        
        // Otherwise show up to 25 rows
        int maxPossibleRows = Math.min(25, shellHeight);
        return maxPossibleRows;
    }
    
    /**
     * Calculates the number of visible rows.
     * In Config/Both mode a positive SETTINGS_VISIBLE_HEIGHT limits the rows;
     * otherwise up to maxVisibleRows are shown.
     */
    private int computeVisibleRows() {
        int displayMode = OverlayConfig.getDisplayMode();
        if (displayMode == 1 || displayMode == 3) { // Config or Both
            int configHeight = OverlayConfig.SETTINGS_VISIBLE_HEIGHT.get();
            if (configHeight > 0) {
                // A positive config height is capped at the shell height, with a floor of 1 row.
                return Math.max(1, Math.min(configHeight, this.shellHeight));
            }
        }
        int maxPossibleRows = Math.min(shellHeight, this.maxVisibleRows);
        return maxPossibleRows;
    }
    
    /**
     * Computes the number of columns to render for the current tab and its starting column.
     * In tab/both mode the width is split evenly across the tabs, earlier tabs taking the remainder.
     * Otherwise all columns are rendered.
     */
    private int computeVisibleColumnsAndStart() {
        int displayMode = OverlayConfig.getDisplayMode();
        if (displayMode == 2 || displayMode == 3) { // tab or both
            // Tab count is clamped to 1..shellWidth, so every tab gets at least one column and the
            // division below never divides by zero.
            int tabs = Math.max(1, Math.min(OverlayConfig.SETTINGS_TAB_COUNT.get(), Math.max(1, this.shellWidth)));
            // A stored tab index outside 0..tabs-1 is clamped, not rejected.
            int currentTab = Math.min(Math.max(0, OverlayConfig.SETTINGS_CURRENT_TAB.get()), tabs - 1);
            int baseWidth = this.shellWidth / tabs;
            int remainder = this.shellWidth % tabs;
            int colsThisTab = baseWidth + (currentTab < remainder ? 1 : 0);
            // The first `remainder` tabs each take one extra column. Width 10 split into 3 tabs
            // gives 4, 3, 3 columns, and tab 2 starts at 2*3 + min(2,1) = 7.
            int prevColumns = currentTab * baseWidth + Math.min(currentTab, remainder);
            this.startColumn = prevColumns;
            return Math.max(1, Math.min(colsThisTab, this.shellWidth));
        } else {
            // Stack mode: use full width
            this.startColumn = 0;
            return this.shellWidth;
        }
    }
    
    private void setupSlots(net.minecraft.world.entity.player.Inventory playerInventory) {
        // Shift slots left so the current tab's first column starts at the left edge
        int xOffset = -(this.startColumn * 18);
        int firstVisibleRow = Math.max(0, Math.min(this.scrollOffset, this.shellHeight));
        int lastVisibleRowExclusive = Math.max(firstVisibleRow, Math.min(this.scrollOffset + this.visibleRows, this.shellHeight));
        // Rows outside the scroll window still get a slot, placed far below the screen. The slot
        // list therefore always has totalSlots shell slots in row-major order. That order is what
        // quickMoveStack and the client sync depend on.
        final int OFFSCREEN_Y = 100000;
        
        // Shell slots (direct access to virtual inventory)
        for (int row = 0; row < this.shellHeight; row++) {
            for (int col = 0; col < this.shellWidth; col++) {
                // Slot index uses the full shell width, so the index into the virtual inventory is
                // the same whichever tab or scroll window is showing. With width 9, row 2 col 3 is
                // always index 21.
                int slotIndex = row * this.shellWidth + col; // Use original width for indexing
                int x = 8 + col * 18 + xOffset;
                int y;
                if (row >= firstVisibleRow && row < lastVisibleRowExclusive) {
                    int verticalOffset = -firstVisibleRow * 18;
                    y = 18 + row * 18 + verticalOffset;
                } else {
                    y = OFFSCREEN_Y;
                }
                
                this.addSlot(new VirtualshellSlot(slotIndex, x, y));
            }
        }
        
        // Compute centered positioning for player inventory based on visible window width
        int shellPixelWidth = this.slotsPerRow * 18;
        int playerInvWidth = 9 * 18; // 162
        // The player grid is centred only when the visible shell window is wider than 9 columns.
        // For narrower shells the offset is 0 and it stays left-aligned. With 13 columns: (234 -
        // 162) / 2 = 36.
        int playerInvOffset = Math.max(0, (shellPixelWidth - playerInvWidth) / 2);
        // Places the player inventory 14 px below the last visible shell row. It moves with
        // visibleRows, not with the full shell height.
        int playerInvStartY = 18 + (this.visibleRows) * 18 + 14; // visible rows
        
        // Player inventory (centered under visible window)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18 + playerInvOffset, playerInvStartY + row * 18));
            }
        }
        
        // Hotbar (centered under visible window)
        for (int col = 0; col < 9; col++) {
            // The hotbar uses player inventory indices 0-8 and sits 58 px below the top of the
            // main grid: three rows of 18 plus a 4 px gap.
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18 + playerInvOffset, playerInvStartY + 58));
        }
    }
    
    public void scroll(int delta) {
        if (!this.needsScrolling) return;
        
        int newOffset = scrollOffset + delta;
        // The largest offset keeps the last page full. With height 10 and 4 visible rows, offsets
        // run 0..6.
        int maxOffset = this.shellHeight - this.visibleRows;
        this.scrollOffset = Math.max(0, Math.min(newOffset, maxOffset));
        
        // Trigger UI re-render to show new scroll position
        requestLayoutRefresh();
    }
    
    private void updateVisibleSlots() {
        // This method isn't needed for virtual inventory since we access it directly
        // The slots always represent the virtual inventory state
    }
    
    // Helper method to get actual slot index
    private int getActualSlotIndex(int virtualIndex) {
        // Out-of-range indices are clamped to the nearest valid slot rather than throwing. This
        // can happen when a slot outlives a smaller inventory.
        return Math.max(0, Math.min(virtualIndex, this.totalSlots - 1));
    }
    
    // Getter methods for rendering
    public VirtualInventory getVirtualInventory() { return this.virtualInventory; }
    public int getshellWidth() { return shellWidth; }
    public int getshellHeight() { return shellHeight; }
    public int getVisibleRows() { return visibleRows; }
    public int getVisibleColumns() { return slotsPerRow; }
    public int getStartColumn() { return startColumn; }
    public boolean needsScrolling() { return needsScrolling; }
    public int getScrollOffset() { return scrollOffset; }
    /**
     * Never negative, even when the shell has fewer rows than the window.
     */
    public int getMaxScrollOffset() { return Math.max(0, this.shellHeight - this.visibleRows); }
    
    /**
     * Applies new dimensions to the container.
     * Preserves inventory contents; items from slots that exceed the new capacity
     * are given to the player or dropped.
     * Preserves scroll offset (clamped to valid range).
     */
    @Override
    public void applyDimensions(int newWidth, int newHeight) {
        if (newWidth == this.shellWidth && newHeight == this.shellHeight) {
            return; // No change
        }
        
        // Preserve items from old inventory
        VirtualInventory oldInv = this.virtualInventory;
        int oldTotal = oldInv != null ? oldInv.getTotalSlots() : 0;
        int newTotal = newWidth * newHeight;
        
        // Give back items that don't fit in the new inventory (on server only)
        if (oldInv != null && newTotal < oldTotal && !this.playerInventory.player.level().isClientSide) {
            for (int i = newTotal; i < oldTotal; i++) {
                net.minecraft.world.item.ItemStack extra = oldInv.getItem(i);
                if (!extra.isEmpty()) {
                    if (!this.playerInventory.player.addItem(extra.copy())) {
                        this.playerInventory.player.drop(extra.copy(), false);
                    }
                }
            }
        }
        
        // Apply the new dimensions
        this.shellWidth = newWidth;
        this.shellHeight = newHeight;
        
        // Create new inventory with preserved items
        if (oldInv != null) {
            // Existing items are carried into the new inventory. Those past the new capacity were
            // already returned above.
            this.virtualInventory = new VirtualInventory(newWidth, newHeight, oldInv.getAllItems());
        } else {
            this.virtualInventory = new VirtualInventory(newWidth, newHeight);
        }
        
        // Write back to the shell ItemStack (server)
        if (!this.playerInventory.player.level().isClientSide) {
            com.gallefen.nomadsshell.item.ShellItem.setVirtualInventory(this.shellStack, this.virtualInventory);
        }
        
        // Recompute fields and rebuild slots
        initialiseComputedFields();
        // The old slots referred to the previous layout. They are cleared before setupSlots
        // appends a fresh set, so indices restart at 0.
        this.slots.clear();
        setupSlots(playerInventory);
    }
    
    /**
     * Rebuilds slots and recalculates layout-related fields after dialog changes.
     */
    @Override
    public void requestLayoutRefresh() {
        // Clearing before recomputing keeps the shell slots at indices 0..totalSlots-1 for the new
        // layout.
        this.slots.clear();
        initialiseComputedFields();
        setupSlots(this.playerInventory);
    }
    
    // IShellMenu implementation
    @Override
    public net.minecraft.world.Container getshellContainer() {
        // We override the slot management, so this should not be used
        return new net.minecraft.world.SimpleContainer(0);
    }
    
    
    @Override
    public ItemStack getshellStack() {
        return this.shellStack;
    }
    
    @Override
    public Slot getSlot(int index) {
        // Safety check to prevent IndexOutOfBoundsException
        if (index < 0 || index >= this.slots.size()) {
            // Log the error for debugging
            System.err.println("VirtualShellMenu: Attempted to access slot index " + index + " but slots size is " + this.slots.size());
            // Returns null for an out-of-range index instead of throwing. Callers must handle a
            // null slot.
            return null;
        }
        return super.getSlot(index);
    }
    
    @Override
    public void initializeContents(int stateId, java.util.List<ItemStack> items, ItemStack carried) {
        // Set slot contents from the synced list, ignoring entries beyond the slot count
        int maxSlots = this.slots.size();
        // Entries past the current slot count are ignored, and slots beyond the synced list keep
        // their contents. This covers a client and server whose layouts briefly differ in size.
        int itemsToProcess = Math.min(items.size(), maxSlots);
        
        for (int i = 0; i < itemsToProcess; i++) {
            Slot slot = this.slots.get(i);
            if (slot != null) {
                slot.set(items.get(i));
            }
        }
        
        this.setCarried(carried);
        this.broadcastChanges();
        
        // Debug info
        if (!this.playerInventory.player.level().isClientSide) {
            System.out.println("VirtualShellMenu: Initialized with " + itemsToProcess + " items, max slots: " + maxSlots);
        }
    }
    
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack itemstack = ItemStack.EMPTY;
        
        // Safety check to prevent IndexOutOfBoundsException
        if (index < 0 || index >= this.slots.size()) {
            System.err.println("VirtualShellMenu: quickMoveStack attempted to access slot index " + index + " but slots size is " + this.slots.size());
            return ItemStack.EMPTY;
        }
        
        Slot slot = this.slots.get(index);
        
        if (slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            itemstack = slotStack.copy();
            
            // Shell slots come first in the list, so any index at or past totalSlots is a player
            // inventory or hotbar slot.
            if (index >= this.totalSlots) {
                // Player inventory slot
                // 1) Try memorized slots first (all slots memorized with the same item type)
                java.util.Map<String, ItemStack> mem = com.gallefen.nomadsshell.util.WidgetDataHelper.getMemorizedSlots(player);
                for (java.util.Map.Entry<String, ItemStack> e : mem.entrySet()) {
                    // Memorized slot keys are parsed as shell slot indices. Each match is tried on
                    // its own, one slot at a time.
                    int tgt = Integer.parseInt(e.getKey());
                    if (tgt < 0 || tgt >= this.totalSlots) {
                        continue;
                    }
                    ItemStack tpl = e.getValue();
                    if (!tpl.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(tpl, slotStack)) {
                        // Stops after the stack is fully placed. A partial move carries on to the
                        // next memorized slot.
                        if (moveItemStackTo(slotStack, tgt, tgt + 1, false) && slotStack.isEmpty()) {
                            break;
                        }
                    }
                }

                // 2) Then, try to fill the visible slots (bounded by scroll/tab window)
                int firstVisibleRow = Math.max(0, Math.min(this.scrollOffset, this.shellHeight));
                int lastVisibleRowExclusive = Math.max(firstVisibleRow, Math.min(this.scrollOffset + this.visibleRows, this.shellHeight));
                int firstVisibleCol = Math.max(0, Math.min(this.startColumn, this.shellWidth));
                int lastVisibleColExclusive = Math.max(firstVisibleCol, Math.min(this.startColumn + this.slotsPerRow, this.shellWidth));
                boolean movedAny = false;

                // Each visible row is filled separately, because the visible window is not one
                // contiguous index range when tabs split the width.
                for (int row = firstVisibleRow; row < lastVisibleRowExclusive && !slotStack.isEmpty(); row++) {
                    int start = row * this.shellWidth + firstVisibleCol;
                    int endExclusive = row * this.shellWidth + lastVisibleColExclusive;
                    if (start < endExclusive && moveItemStackTo(slotStack, start, endExclusive, false)) {
                        movedAny = true;
                    }
                }

                // 3) Then, fallback to entire shell (merging and scanning whole grid)
                if (!slotStack.isEmpty()) {
                    // Any remainder may land in hidden rows or columns. If nothing at all can
                    // move, the shift-click is cancelled.
                    if (!moveItemStackTo(slotStack, 0, this.totalSlots, false)) {
                        // Nothing more could be moved; cancel partial
                        return ItemStack.EMPTY;
                    }
                } else if (!movedAny) {
                    // Nothing moved into the visible window
                    return ItemStack.EMPTY;
                }
            } else {
                // Shell slot: move into player inventory
                if (!moveItemStackTo(slotStack, this.totalSlots, this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            }
            
            if (slotStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        
        return itemstack;
    }
    
    
    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only while the player still wears the shell it was opened for
        if (this.shellStack.isEmpty() || !(this.shellStack.getItem() instanceof ShellItem)) {
            return false;
        }
        ItemStack worn = ShellItem.findWornshell(player);
        // Accepts either the same stack object or a stack equal in item, count and components. The
        // menu stays open when the worn shell is replaced by an identical copy.
        return worn == this.shellStack || ItemStack.matches(worn, this.shellStack);
    }
    
    @Override
    public void removed(Player player) {
        super.removed(player);
        
        // Save changes back to the ItemStack
        if (!player.level().isClientSide) {
            // If the stored stack has been emptied, nothing is written here; its contents were
            // already saved on each slot change.
            if (!this.shellStack.isEmpty() && this.shellStack.getItem() instanceof ShellItem) {
                ShellItem.setVirtualInventory(this.shellStack, this.virtualInventory);
            }
        }
    }
    
    
    /**
     * Custom slot that connects to the virtual inventory
     */
    public class VirtualshellSlot extends Slot {
        private final int virtualSlotIndex;
        
        public VirtualshellSlot(int virtualSlotIndex, int x, int y) {
            // The backing one-slot container is only a placeholder. Every read and write below
            // goes to the virtual inventory.
            super(new net.minecraft.world.SimpleContainer(1), 0, x, y);
            this.virtualSlotIndex = virtualSlotIndex;
        }
        
        @Override
        public ItemStack getItem() {
            // Get the actual slot from shell's virtual inventory
            int actualSlot = VirtualShellMenu.this.getActualSlotIndex(virtualSlotIndex);
            return VirtualShellMenu.this.virtualInventory.getItem(actualSlot);
        }
        
        @Override
        public void set(ItemStack stack) {
            int actualSlot = VirtualShellMenu.this.getActualSlotIndex(virtualSlotIndex);
            VirtualShellMenu.this.virtualInventory.setItem(actualSlot, stack);
            this.setChanged();
        }
        
        @Override
        public ItemStack remove(int count) {
            int actualSlot = VirtualShellMenu.this.getActualSlotIndex(virtualSlotIndex);
            ItemStack result = VirtualShellMenu.this.virtualInventory.removeItem(actualSlot, count);
            if (!result.isEmpty()) {
                this.setChanged();
            }
            return result;
        }
        
        @Override
        public boolean mayPlace(ItemStack stack) {
            // Prevent placing shells inside shells
            if (stack.getItem() instanceof ShellItem) {
                return false;
            }
            
            // Check memorized slot restriction
            int vIdx = this.virtualSlotIndex;
            Player p = VirtualShellMenu.this.playerInventory.player;
            ItemStack tpl = com.gallefen.nomadsshell.util.WidgetDataHelper.getMemorizedItemAt(p, VirtualShellMenu.this.getActualSlotIndex(vIdx));
            if (!tpl.isEmpty()) {
                // A slot with a memorized template accepts only stacks of the same item and
                // components. Without a template it accepts anything except shells.
                return net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, tpl);
            }
            return true;
        }
        
        @Override
        public int getMaxStackSize() {
            // The slot limit is fixed at 64. The stack's own maximum is still applied by the base
            // class when items are placed.
            return 64;
        }
        
        @Override
        public boolean hasItem() {
            return !this.getItem().isEmpty();
        }
        
        @Override
        public void setChanged() {
            super.setChanged();
            
            // Save the virtual inventory to the shell item
            if (!VirtualShellMenu.this.playerInventory.player.level().isClientSide) {
                    ItemStack shellToSave = VirtualShellMenu.this.shellStack;
                    // If the stored stack has been emptied, nothing is written here; another shell
                    // in the inventory must not take this menu's contents.
                
                if (!shellToSave.isEmpty() && shellToSave.getItem() instanceof ShellItem) {
                    ShellItem.setVirtualInventory(shellToSave, VirtualShellMenu.this.virtualInventory);
                }
            }
        }
        
        public int getVirtualSlotIndex() {
            return virtualSlotIndex;
        }
    }
}
