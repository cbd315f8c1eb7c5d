package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.init.ModFluids;
import com.gallefen.nomadsshell.util.FluidStackData;
import com.gallefen.nomadsshell.util.InventoryUtils;
import com.gallefen.nomadsshell.util.ShellFluidTank;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Payload sent when the player clicks a shell fluid tank while holding an item on the cursor. The
 * tank index and the action both come from the client.
 */
public record FluidTankInteractionPacket(int tankIndex, Action action) implements CustomPacketPayload {
    public static final Type<FluidTankInteractionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "fluid_tank_interact"));

    /**
     * The tank index is written as a var-int and then the action as its enum ordinal. Both sides
     * must use this same field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidTankInteractionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            FluidTankInteractionPacket::tankIndex,
            StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, Action value) -> buf.writeEnum(value),
                    (RegistryFriendlyByteBuf buf) -> buf.readEnum(Action.class)
            ),
            FluidTankInteractionPacket::action,
            FluidTankInteractionPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The tank is only changed on the server. Every result goes back through the carried cursor
     * stack, the shell, the player inventory or a drop, and is then re-sent to the client.
     */
    public static void handle(FluidTankInteractionPacket packet, IPayloadContext ctx) {
        // The work is queued onto the main server thread, because it changes the open menu and
        // inventories.
        ctx.enqueueWork(() -> {
            // The work runs only for server players.
            if (!(ctx.player() instanceof ServerPlayer sp)) {
                return;
            }

            // The carried stack is changed in place with shrink, then set back on the menu.
            ItemStack carried = sp.containerMenu.getCarried();
            if (carried.isEmpty()) {
                 return;
            }

            // This is a fresh tank view for this player and index. Later code reads only slot 0 of
            // it.
            IFluidHandler tank = new ShellFluidTank(sp, packet.tankIndex);

            // Branch order matters. A potion with no contents or water contents must be caught by
            // the water check before the generic potion branch. Otherwise it would be stored as
            // potion fluid.
            if (packet.action == Action.FILL_FROM_CONTAINER) {
                // Handle water-related items specially
                if (isWaterRelatedItem(carried)) {
                    handleWaterRelatedFluid(sp, tank, carried, packet.tankIndex);
                } else if (carried.getItem() == Items.MILK_BUCKET) {
                    // Special handling for milk - use placeholder fluid
                    handlePlaceholderFluid(sp, tank, carried, ModFluids.MILK.get());
                } else if (carried.getItem() == Items.POWDER_SNOW_BUCKET) {
                    // Special handling for powder snow - use placeholder fluid
                    handlePlaceholderFluid(sp, tank, carried, ModFluids.POWDER_SNOW.get());
                } else if (carried.getItem() == Items.HONEY_BOTTLE) {
                    // Special handling for honey - use placeholder fluid with 250 amount
                    handlePlaceholderFluid(sp, tank, carried, ModFluids.HONEY.get());
                } else if (carried.getItem() == Items.POTION) {
                    // Special handling for potions - use placeholder fluid with 250 amount and preserve potion type
                    handlePotionFill(sp, tank, carried, packet.tankIndex);
                } else {
                    // Regular fluid handling
                    // If it's a stack, we need to empty each item individually
                    if (carried.getCount() > 1) {
                        int containersToEmpty = 0;

                        // First, test how many containers we can empty
                        ItemStack single = carried.copy();
                        single.setCount(1);

                        // Simulated empties leave the tank unchanged, so each pass tests the same
                        // state. This count is only an upper bound. The executing loop below sets
                        // the real number.
                        for (int i = 0; i < carried.getCount(); i++) {
                            FluidActionResult testResult = FluidUtil.tryEmptyContainer(single, tank, Integer.MAX_VALUE, sp, false);
                            if (!testResult.isSuccess()) {
                                break;
                            }
                            containersToEmpty++;
                        }

                        if (containersToEmpty > 0) {
                            // Perform the actual emptying
                            FluidActionResult result = FluidUtil.tryEmptyContainer(single, tank, Integer.MAX_VALUE, sp, true);
                            if (result.isSuccess()) {
                                // The count starts at one for the first execute. The loop stops at
                                // the first failure, so the number of containers removed always
                                // matches the number actually emptied.
                                int emptied = 1;
                                for (int i = 1; i < containersToEmpty; i++) {
                                    if (!FluidUtil.tryEmptyContainer(single, tank, Integer.MAX_VALUE, sp, true).isSuccess()) {
                                        break;
                                    }
                                    emptied++;
                                }
                                containersToEmpty = emptied;

                                // Decrement the stack size
                                carried.shrink(containersToEmpty);

                                // Handle empty container results
                                ItemStack emptyStack = result.getResult().copy();
                                emptyStack.setCount(containersToEmpty);

                                // If the whole stack was used, the empties take the cursor.
                                // Otherwise the cursor keeps the full containers and the empties
                                // go to the shell, then the player inventory, and any remainder is
                                // dropped.
                                if (carried.isEmpty()) {
                                     sp.containerMenu.setCarried(emptyStack);
                                } else {
                                     ItemStack leftover = InventoryUtils.addItemToShell(sp, emptyStack);
                                     leftover = InventoryUtils.addItemToPlayerInventory(sp, leftover);
                                     if (!leftover.isEmpty()) {
                                         sp.drop(leftover, false);
                                     }
                                     sp.containerMenu.setCarried(carried);
                                }

                                sp.containerMenu.broadcastChanges();
                                FluidTankSyncPacket.sendTo(sp);
                            }
                        }
                    } else {
                        // Single item handling
                        FluidActionResult result = FluidUtil.tryEmptyContainer(carried, tank, Integer.MAX_VALUE, sp, true);
                        if (result.isSuccess()) {
                            sp.containerMenu.setCarried(result.getResult());
                            sp.containerMenu.broadcastChanges();
                            FluidTankSyncPacket.sendTo(sp);
                        }
                    }
                }
            } else if (packet.action == Action.DRAIN_TO_CONTAINER) {
                 // Special handling for items that represent fluids but have specific amounts
                 if (carried.getItem() == Items.BUCKET) {
                     // Check if tank contains placeholder fluids
                     FluidStackData data = WidgetDataHelper.getTankFluid(sp, packet.tankIndex);
                     if (data != null && !data.isEmpty()) {
                         // Milk and powder snow are stored as mod fluids. A bucket has to be
                         // turned back into the matching vanilla bucket item here, not filled
                         // through the generic handler.
                         if (data.fluid() == ModFluids.MILK.get()) {
                             // Special handling for milk - use placeholder fluid
                             handlePlaceholderFluidDrain(sp, tank, carried, Items.MILK_BUCKET, packet.tankIndex);
                             return;
                         } else if (data.fluid() == ModFluids.POWDER_SNOW.get()) {
                             // Special handling for powder snow - use placeholder fluid
                             handlePlaceholderFluidDrain(sp, tank, carried, Items.POWDER_SNOW_BUCKET, packet.tankIndex);
                             return;
                         } else if (data.fluid() == ModFluids.HONEY.get() || data.fluid() == ModFluids.POTION.get()) {
                             // Honey and potions are taken out with glass bottles, not buckets
                             return;
                         }
                     }
                 } else if (carried.getItem() == Items.GLASS_BOTTLE) {
                     // Check if tank contains placeholder fluids
                     FluidStackData data = WidgetDataHelper.getTankFluid(sp, packet.tankIndex);
                     // With a glass bottle, honey and potion fluid give their own bottle items.
                     if (data != null && !data.isEmpty()) {
                         if (data.fluid() == ModFluids.HONEY.get()) {
                             // Special handling for honey - use placeholder fluid
                             handlePlaceholderFluidDrain(sp, tank, carried, Items.HONEY_BOTTLE, packet.tankIndex);
                             return;
                         } else if (data.fluid() == ModFluids.POTION.get()) {
                             // Special handling for potions - use placeholder fluid and restore potion type
                             handlePlaceholderFluidDrain(sp, tank, carried, Items.POTION, packet.tankIndex);
                             return;
                         }
                     }
                       // Check if this is a water bottle scenario
                       if (data != null && !data.isEmpty() && isWaterRelatedFluid(new FluidStack(data.fluid(), 1))) {
                           // Use the appropriate water fluid that's in the tank
                           handleWaterBottleDrain(sp, tank, carried, packet.tankIndex);
                           return;
                       }

                       // Check if this is a lava scenario - maintain vanilla behavior for lava
                       if (data != null && !data.isEmpty() && isLavaFluid(data.fluid())) {
                           // For lava, maintain vanilla behavior and don't allow filling from tank
                           return;
                       }
                 }

                 // Stacks are filled one container at a time through a single-count copy, so the
                 // real stack stays untouched until the count is known.
                 if (carried.getCount() > 1) {
                     // Handle stacks of empty containers by testing each container individually
                     int containersToFill = 0;
                     ItemStack single = carried.copy();
                     single.setCount(1);

                     // First, test if a single container can be filled
                     FluidActionResult testResult = FluidUtil.tryFillContainer(single, tank, Integer.MAX_VALUE, sp, false);
                     if (testResult.isSuccess()) {
                         // Check fluid availability in the tank
                         ItemStack filledContainer = testResult.getResult();
                         if (!filledContainer.isEmpty()) {
                             FluidStack tankFluid = tank.getFluidInTank(0);
                             if (!tankFluid.isEmpty()) {
                                 // Find out how much fluid this container needs
                                 int availableFluid = tankFluid.getAmount();
                                 // Honey bottles and potions hold 250mB, other containers 1000mB
                                 int fluidPerContainer = (filledContainer.getItem() == Items.HONEY_BOTTLE || filledContainer.getItem() == Items.POTION) ? 250 : 1000;
                                 int maxPossibleByFluid = availableFluid / fluidPerContainer;

                                 // The count is capped by both the number of held containers and
                                 // the whole containers the fluid covers.
                                 containersToFill = Math.min(carried.getCount(), maxPossibleByFluid);

                                 // Verify that this amount works by testing with the full fluid requirement
                                 if (containersToFill > 0) {
                                     // This checks one container with a limit equal to the whole
                                     // planned amount. If it fails, the fallback loop recounts
                                     // with single simulated fills, capped at the same maximum.
                                     FluidActionResult verifyResult = FluidUtil.tryFillContainer(single, tank, containersToFill * fluidPerContainer, sp, false);
                                     if (!verifyResult.isSuccess()) {
                                         // Recalculate with more conservative estimate
                                         containersToFill = 0;
                                         for (int i = 0; i < Math.min(carried.getCount(), maxPossibleByFluid); i++) {
                                             FluidActionResult singleTest = FluidUtil.tryFillContainer(single, tank, Integer.MAX_VALUE, sp, false);
                                             if (!singleTest.isSuccess()) {
                                                 break;
                                             }
                                             containersToFill++;
                                         }
                                     }
                                 }
                             }
                         }
                     }

                     // Then perform the actual filling if needed
                     if (containersToFill > 0) {
                         // The first executed fill gives the item used as the template for all
                         // filled containers.
                         FluidActionResult result = FluidUtil.tryFillContainer(single, tank, Integer.MAX_VALUE, sp, true);
                         if (result.isSuccess()) {
                             // Fill additional containers if needed
                             for (int i = 1; i < containersToFill; i++) {
                                 FluidUtil.tryFillContainer(single, tank, Integer.MAX_VALUE, sp, true);
                             }

                             // Decrement the stack size
                             carried.shrink(containersToFill);

                             // Handle filled container results
                             ItemStack filledStack = result.getResult().copy();
                             filledStack.setCount(containersToFill);

                             if (carried.isEmpty()) {
                                 // The cursor gets at most one full stack. Any extra filled
                                 // containers go to the shell or inventory.
                                 sp.containerMenu.setCarried(filledStack.split(filledStack.getMaxStackSize()));
                                 giveToShellOrInventory(sp, filledStack);
                             } else {
                                 // Containers are still held, so all filled ones go to the shell
                                 // or inventory and the cursor keeps the remaining empties.
                                 giveToShellOrInventory(sp, filledStack);
                                 sp.containerMenu.setCarried(carried);
                             }

                             sp.containerMenu.broadcastChanges();
                             FluidTankSyncPacket.sendTo(sp);
                         }
                     }
                 } else {
                     // Single item handling
                     FluidActionResult result = FluidUtil.tryFillContainer(carried, tank, Integer.MAX_VALUE, sp, true);
                     if (result.isSuccess()) {
                         sp.containerMenu.setCarried(result.getResult());
                         sp.containerMenu.broadcastChanges();
                         FluidTankSyncPacket.sendTo(sp);
                     }
                 }
            }
        });
    }

    /**
     * Splits the stack into max-size parts and tries the shell first, then the player inventory,
     * then drops whatever is left. Each split takes items off the stack, so the loop always ends.
     */
    private static void giveToShellOrInventory(ServerPlayer sp, ItemStack stack) {
        while (!stack.isEmpty()) {
            ItemStack part = stack.split(stack.getMaxStackSize());
            ItemStack leftover = InventoryUtils.addItemToShell(sp, part);
            leftover = InventoryUtils.addItemToPlayerInventory(sp, leftover);
            if (!leftover.isEmpty()) {
                sp.drop(leftover, false);
            }
        }
    }

    /**
     * Sent as an ordinal. Reordering or inserting values changes the meaning of packets already in
     * the codec.
     */
    public enum Action {
        FILL_FROM_CONTAINER,
        DRAIN_TO_CONTAINER
    }

    /**
     * Empties one held container per call into the tank as the given stored fluid. Honey and
     * potion use 250 mB and give back a glass bottle. Every other fluid, including vanilla water
     * from a water bucket, uses 1000 mB and gives back a bucket.
     */
    private static void handlePlaceholderFluid(ServerPlayer sp, IFluidHandler tank, ItemStack carried, Fluid placeholderFluid) {
        // Determine the amount based on the placeholder fluid type
        int amount;
        if (placeholderFluid == ModFluids.HONEY.get() || placeholderFluid == ModFluids.POTION.get()) {
            amount = 250; // Honey bottle or potion has 250mB but returns empty bottle
        } else {
            amount = 1000; // Other items have 1000mB
        }

        FluidStack placeholderFs = new FluidStack(placeholderFluid, amount);
        int filled = tank.fill(placeholderFs, IFluidHandler.FluidAction.EXECUTE);
        // Any amount the tank accepts counts as success for this one container.
        if (filled > 0) {
            // With more than one held, the cursor keeps the rest and the single empty container
            // goes to the shell, then the inventory, then is dropped.
            if (carried.getCount() > 1) {
                // Handle stack of items
                carried.shrink(1);
                sp.containerMenu.setCarried(carried);
                // Add empty container to inventory
                Item emptyContainer = (placeholderFluid == ModFluids.HONEY.get() || placeholderFluid == ModFluids.POTION.get()) ? Items.GLASS_BOTTLE : Items.BUCKET;
                ItemStack emptyStack = new ItemStack(emptyContainer);
                ItemStack leftover = InventoryUtils.addItemToShell(sp, emptyStack);
                leftover = InventoryUtils.addItemToPlayerInventory(sp, leftover);
                if (!leftover.isEmpty()) {
                    sp.drop(leftover, false);
                }
            } else {
                // Single item handling
                Item emptyContainer = (placeholderFluid == ModFluids.HONEY.get() || placeholderFluid == ModFluids.POTION.get()) ? Items.GLASS_BOTTLE : Items.BUCKET;
                sp.containerMenu.setCarried(new ItemStack(emptyContainer));
            }
            sp.containerMenu.broadcastChanges();
            FluidTankSyncPacket.sendTo(sp);
        }
    }

    /**
     * Turns empty held containers into the given filled item, one per full portion drained from
     * the tank. It does nothing when the tank reads as empty.
     */
    private static void handlePlaceholderFluidDrain(ServerPlayer sp, IFluidHandler tank, ItemStack carried, Item filledContainer, int tankIndex) {
        // Get the fluid from the tank
        FluidStackData data = WidgetDataHelper.getTankFluid(sp, tankIndex);
        if (data == null || data.isEmpty()) {
            return;
        }

        // Determine the amount based on the fluid type
        int amount;
        if (data.fluid() == ModFluids.HONEY.get() || data.fluid() == ModFluids.POTION.get()) {
            amount = 250; // Honey or potions require 250mB per container
        } else {
            amount = 1000; // Other placeholder fluids require 1000mB per container
        }
        int availableFluid = data.amount();
        // Example: 2300 mB of milk and 5 buckets gives 2 buckets. 900 mB of honey and 5 bottles
        // gives 3 honey bottles.
        int containersToFill = Math.min(carried.getCount(), availableFluid / amount);

        if (containersToFill > 0) {
            // Create a fluid stack with the correct amount
            FluidStack drainAmount = new FluidStack(data.fluid(), containersToFill * amount);

            // Drain the fluid from tank
            FluidStack drained = tank.drain(drainAmount, IFluidHandler.FluidAction.EXECUTE);

            // If we drained fluid successfully
            if (!drained.isEmpty() && drained.getAmount() == containersToFill * amount) {
                // Remove one container from carried stack per container filled
                carried.shrink(containersToFill);

                // Create filled container stack (repeated for each container filled)
                ItemStack filledStack;
                // Special handling for potions to restore the original potion type
                if (filledContainer == Items.POTION && data.fluid() == ModFluids.POTION.get()) {
                    // Try to get the potion contents from our storage
                    PotionContents contents = WidgetDataHelper.getTankPotionContents(sp, tankIndex);
                    filledStack = new ItemStack(Items.POTION, containersToFill);

                    // Apply the potion contents if available
                    if (contents != null && contents != PotionContents.EMPTY) {
                         filledStack.set(DataComponents.POTION_CONTENTS, contents);
                    }
                } else {
                    filledStack = new ItemStack(filledContainer, containersToFill);
                }

                if (carried.isEmpty()) {
                    sp.containerMenu.setCarried(filledStack.split(filledStack.getMaxStackSize()));
                    giveToShellOrInventory(sp, filledStack);
                } else {
                    // Add to shell or inventory
                    giveToShellOrInventory(sp, filledStack);
                    sp.containerMenu.setCarried(carried);
                }

                // If there is no more fluid in the tank, clear stored potion data
                FluidStack remaining = tank.getFluidInTank(0);
                // When the potion fluid runs out, the stored potion item and contents are cleared.
                // This stops a later, different potion from being checked against stale data.
                if (remaining.isEmpty() && data.fluid() == ModFluids.POTION.get()) {
                    WidgetDataHelper.setTankPotionItem(sp, tankIndex, ItemStack.EMPTY);
                    WidgetDataHelper.setTankPotionContents(sp, tankIndex, PotionContents.EMPTY);
                }

                sp.containerMenu.broadcastChanges();
                FluidTankSyncPacket.sendTo(sp);
            }
        }
    }

       /**
        * Drains 250 mB per held glass bottle from a water-like fluid.
        */
       private static void handleWaterBottleDrain(ServerPlayer sp, IFluidHandler tank, ItemStack carried, int tankIndex) {
           // Get the water fluid from the tank
           FluidStackData data = WidgetDataHelper.getTankFluid(sp, tankIndex);
           if (data == null || data.isEmpty()) {
               return;
           }

           // Each water bottle takes 250mB
           int amount = 250;
           int availableFluid = data.amount();
           // Example: 700 mB of water and 4 bottles gives 2 water bottles and uses 500 mB.
           int containersToFill = Math.min(carried.getCount(), availableFluid / amount);

           if (containersToFill > 0) {
               // Create a fluid stack with the correct amount
               FluidStack drainAmount = new FluidStack(data.fluid(), containersToFill * amount);

               // Drain the fluid from tank
               FluidStack drained = tank.drain(drainAmount, IFluidHandler.FluidAction.EXECUTE);

               // If we drained fluid successfully
               if (!drained.isEmpty() && drained.getAmount() == containersToFill * amount) {
                   // Remove one container from carried stack per container filled
                   carried.shrink(containersToFill);

                   // Default to glass bottles; water fluids produce water bottles
                   ItemStack filledStack = new ItemStack(Items.GLASS_BOTTLE, containersToFill);

                   // For water, we want to create actual water bottles, not empty glass bottles
                   // Check if this is water by examining the fluid
                   if (data.fluid().builtInRegistryHolder().key().location().getPath().contains("water")) {
                       // Create potion items with water's potion contents
                       filledStack = new ItemStack(Items.POTION, containersToFill);
                       filledStack.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
                   }

                   if (carried.isEmpty()) {
                       sp.containerMenu.setCarried(filledStack.split(filledStack.getMaxStackSize()));
                       giveToShellOrInventory(sp, filledStack);
                   } else {
                       // Add to shell or inventory
                       giveToShellOrInventory(sp, filledStack);
                       sp.containerMenu.setCarried(carried);
                   }

                   sp.containerMenu.broadcastChanges();
                   FluidTankSyncPacket.sendTo(sp);
               }
           }
       }

    /**
     * Pours held potions into the tank, several bottles at once. The tank must be empty, or
     * already hold potion fluid with equal stored contents, so different potion types never mix in
     * one tank.
     */
    private static void handlePotionFill(ServerPlayer sp, IFluidHandler tank, ItemStack carried, int tankIndex) {
        if (carried.isEmpty() || carried.getItem() != Items.POTION) {
            return;
        }

        int capacity = tank.getTankCapacity(0);
        if (capacity <= 0) {
            return;
        }

        FluidStack current = tank.getFluidInTank(0);
        if (!current.isEmpty() && current.getFluid() != ModFluids.POTION.get()) {
            // Tank already contains a different fluid.
            return;
        }

        // A potion without the component is treated as EMPTY. Such potions are sent to the water
        // branch before this method is reached.
        PotionContents carriedContents = carried.getOrDefault(
                DataComponents.POTION_CONTENTS,
                PotionContents.EMPTY
        );

        // If tank already has potion, ensure it matches.
        if (!current.isEmpty()) {
            PotionContents storedContents = WidgetDataHelper.getTankPotionContents(sp, tankIndex);
            // Missing stored contents are compared as EMPTY.
            if (storedContents == null) {
                storedContents = PotionContents.EMPTY;
            }
            if (!storedContents.equals(carriedContents)) {
                // Different potion type; don't mix.
                return;
            }
        }

        int amountPerBottle = 250;
        int space = capacity - current.getAmount();
        if (space <= 0) {
            return;
        }

        // Only whole bottles are poured. Example: capacity 4000 and 3100 stored leave 900 mB of
        // space, which fits 3 bottles.
        int maxBySpace = space / amountPerBottle;
        if (maxBySpace <= 0) {
            return;
        }

        int toEmpty = Math.min(carried.getCount(), maxBySpace);
        if (toEmpty <= 0) {
            return;
        }

        FluidStack potionStack = new FluidStack(ModFluids.POTION.get(), toEmpty * amountPerBottle);
        int filled = tank.fill(potionStack, IFluidHandler.FluidAction.EXECUTE);
        // This rounds down, so a partial bottle accepted by the tank takes no item.
        int bottlesFilled = filled / amountPerBottle;
        if (bottlesFilled <= 0) {
            return;
        }

        // Store potion contents once we put the first potion in the tank.
        if (current.isEmpty()) {
            ItemStack template = carried.copy();
            template.setCount(1);
            WidgetDataHelper.setTankPotionItem(sp, tankIndex, template);
            PotionContents contents = template.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            WidgetDataHelper.setTankPotionContents(sp, tankIndex, contents);
        }

        // Remove bottles from carried stack and return glass bottles.
        carried.shrink(bottlesFilled);
        ItemStack empties = new ItemStack(Items.GLASS_BOTTLE, bottlesFilled);

        // If all potions were poured, the empty bottles take the cursor. Otherwise they go to the
        // shell, then the inventory, then are dropped.
        if (carried.isEmpty()) {
            sp.containerMenu.setCarried(empties);
        } else {
            ItemStack leftover = InventoryUtils.addItemToShell(sp, empties);
            leftover = InventoryUtils.addItemToPlayerInventory(sp, leftover);
            if (!leftover.isEmpty()) {
                sp.drop(leftover, false);
            }
            sp.containerMenu.setCarried(carried);
        }

        sp.containerMenu.broadcastChanges();
        FluidTankSyncPacket.sendTo(sp);
    }

       /**
        * Helper method to check if an item is water-related (water bucket or water potion)
        */
       private static boolean isWaterRelatedItem(ItemStack itemStack) {
           if (itemStack.isEmpty()) return false;

           Item item = itemStack.getItem();
           if (item == Items.WATER_BUCKET) return true;

           if (item == Items.POTION) {
               PotionContents contents = itemStack.getOrDefault(
                   DataComponents.POTION_CONTENTS,
                   PotionContents.EMPTY
               );
               // A potion with no contents counts as water, the same as a water potion.
               return contents.equals(PotionContents.EMPTY) ||
                      (contents.potion().isPresent() && contents.potion().get() == Potions.WATER);
           }

           return false;
       }

       /**
        * Helper method to check if a fluid is water-related based on its properties
        */
       private static boolean isWaterRelatedFluid(FluidStack fluidStack) {
           if (fluidStack.isEmpty()) return false;

           // Check by registry path
           Fluid fluid = fluidStack.getFluid();
           String fluidPath = fluid.builtInRegistryHolder().key().location().getPath();

           // Matches any fluid, from any namespace, whose registry path contains "water". The
           // second test is already covered by the first.
           return fluidPath.contains("water") || fluidPath.contains("flowing_water");
       }

       /**
        * Helper method to check if a fluid is lava-related based on its properties
        */
       private static boolean isLavaFluid(Fluid fluid) {
           String fluidPath = fluid.builtInRegistryHolder().key().location().getPath();
           // Matches any registry path containing "lava".
           return fluidPath.contains("lava") || fluidPath.contains("flowing_lava");
       }

    /**
     * Handle water-related fluid operations (buckets or water bottles)
     */
    private static void handleWaterRelatedFluid(ServerPlayer sp, IFluidHandler tank, ItemStack carried, int tankIndex) {
        // Check if there's already a different fluid in the tank
        FluidStackData currentTankFluid = WidgetDataHelper.getTankFluid(sp, tankIndex);
        // Water may be added only to an empty tank or one holding a water-like fluid. The tank
        // receives vanilla water whichever water-like fluid it already holds.
        if (!currentTankFluid.isEmpty() && !isWaterRelatedFluid(new FluidStack(currentTankFluid.fluid(), 1))) {
            // Tank already contains a non-water fluid
            return;
        }

        // Get the water fluid to use for placeholder operations
        // Use the vanilla water fluid for consistency
        @SuppressWarnings("deprecation")
    FlowingFluid waterFluid = Fluids.WATER;

        // Water buckets add 1000 mB through the shared container handler. Water bottles add 250 mB
        // through the bottle handler.
        if (carried.getItem() == Items.WATER_BUCKET) {
            // Handle water bucket - fill tank with vanilla water
            handlePlaceholderFluid(sp, tank, carried, waterFluid);
        } else if (carried.getItem() == Items.POTION) {
            // Handle water bottle - fill tank with vanilla water
            handleWaterBottleToTank(sp, tank, carried, tankIndex, waterFluid);
        }
    }

    /**
     * Handle water bottle filling (250mB)
     */
    private static void handleWaterBottleToTank(ServerPlayer sp, IFluidHandler tank, ItemStack carried, int tankIndex, Fluid waterFluid) {
        // Check if this is actually a water potion (empty or water potion)
        PotionContents contents = carried.getOrDefault(
            DataComponents.POTION_CONTENTS,
            PotionContents.EMPTY
        );

        // This repeats the water-bottle test, so a non-water potion reaching this method has no
        // effect.
        if (!contents.equals(PotionContents.EMPTY) &&
            !(contents.potion().isPresent() && contents.potion().get() == Potions.WATER)) {
            // This is not a water bottle
            return;
        }

        // Water bottle gives 250mB
        int amount = 250;
        FluidStack waterStack = new FluidStack(waterFluid, amount);

        // Fill the tank
        int filled = tank.fill(waterStack, IFluidHandler.FluidAction.EXECUTE);
        // Only one bottle is poured per call. Any accepted amount counts, and one glass bottle
        // comes back.
        if (filled > 0) {
            if (carried.getCount() > 1) {
                // Handle stack of items
                carried.shrink(1);
                sp.containerMenu.setCarried(carried);
                // Add empty bottle to inventory
                ItemStack emptyBottle = new ItemStack(Items.GLASS_BOTTLE);
                ItemStack leftover = InventoryUtils.addItemToShell(sp, emptyBottle);
                leftover = InventoryUtils.addItemToPlayerInventory(sp, leftover);
                if (!leftover.isEmpty()) {
                    sp.drop(leftover, false);
                }
            } else {
                // Single item handling
                sp.containerMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE));
            }
            sp.containerMenu.broadcastChanges();
            FluidTankSyncPacket.sendTo(sp);
        }
    }
}
