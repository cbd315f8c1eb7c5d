// Stand-in for the host (NeoForge FML): loads the mod as NeoForge does, then runs an integrated server with one joined player.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import io.netty.buffer.Unpooled;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.client.render.CuriosLayer;
import top.theillusivec4.curios.common.data.CuriosEntityManager;

public final class StandInLauncher {
    /** The other mods the stand-in host counts as loaded: Curios and the companion garden mod. */
    private static final List<String> OTHER_MODS = List.of("minecraft", "neoforge", "curios", "travelersgarden");

    public final Path runDir;
    public final String modId;
    public final IEventBus modBus;
    public final ModContainer container;
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public MinecraftServer server;
    public ServerPlayer player;
    public Minecraft client;
    private final Consumer<String> log;
    private final Path modRoot;

    private StandInLauncher(Path runDir, Consumer<String> log) throws Exception {
        this.runDir = runDir;
        this.log = log;
        URI toml = StandInLauncher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI();
        Path tomlPath = "jar".equals(toml.getScheme()) ? FileSystems.newFileSystem(toml, Map.of()).getPath("/META-INF/neoforge.mods.toml") : Paths.get(toml);
        this.modRoot = tomlPath.getParent().getParent();
        // Only the first modId after a [[mods]] header is read, with a pattern rather than a TOML
        // parser, so a file declaring several mods loads just the first.
        Matcher m = Pattern.compile("(?s)\\[\\[mods]].*?modId\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(tomlPath));
        if (!m.find()) throw new IllegalStateException("No [[mods]] modId in neoforge.mods.toml");
        this.modId = m.group(1);

        // Vanilla's bootstrap: the built-in registries hold their vanilla entries before any mod class loads
        Stream.of(Fluids.EMPTY, Blocks.AIR, Items.AIR, net.neoforged.neoforge.registries.NeoForgeRegistries.FLUID_TYPES).forEach(o -> { });
        // The side is always CLIENT here, so client-only subscribers register and
        // FMLClientSetupEvent fires, where FML uses the physical side of the actual launch.
        FMLEnvironment.dist = Dist.CLIENT;
        List<String> loaded = new ArrayList<>(OTHER_MODS);
        loaded.add(modId);
        ModList.get().setLoadedMods(loaded);
        com.gallefen.travelersgarden.registry.ModItems.register(); // the companion garden mod registers its items

        this.modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        this.container = new ModContainer(modId, modBus);
        List<Class<?>> classes = scanClasses();
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class"));
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        log.accept("Mod " + modId + " constructed (" + modClass.getName() + ")");
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId)) && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
        }

        // Registries open for registration; components and armour materials before the items that use them
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        List<ResourceKey<?>> late = List.of(BuiltInRegistries.ITEM.key(), BuiltInRegistries.MENU.key(), BuiltInRegistries.CREATIVE_MODE_TAB.key());
        // indexOf gives -1 for every other registry, so those sort first in their original order
        // (the sort is stable), and items, menus, then creative tabs come last.
        registries.sort(Comparator.comparingInt(r -> late.indexOf(r.key())));
        for (Registry<?> registry : registries) modBus.post(new RegisterEvent(registry.key(), registry));
        log.accept(count(BuiltInRegistries.ITEM) + " items, " + count(BuiltInRegistries.MENU) + " menus, "
                + count(BuiltInRegistries.DATA_COMPONENT_TYPE) + " data components registered");

        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != ModConfig.Type.SERVER) config.load(runDir.resolve("config"));
        }
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        modBus.post(common);
        common.runEnqueuedWork();
        FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
        modBus.post(clientSetup);
        clientSetup.runEnqueuedWork();
        modBus.post(new RegisterPayloadHandlersEvent());
        log.accept(NetworkRegistry.size() + " payloads registered");
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
        modBus.post(new RegisterMenuScreensEvent());
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins = new HashMap<>();
        for (PlayerSkin.Model model : PlayerSkin.Model.values()) {
            PlayerRenderer renderer = new PlayerRenderer(model == PlayerSkin.Model.SLIM);
            renderer.addLayer(new CuriosLayer<>(renderer)); // Curios adds its layer to the players
            skins.put(model, renderer);
        }
        // AddLayers sees only the armour stand and the player renderers here, whereas NeoForge
        // passes every entity renderer.
        Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>(Map.of(EntityType.ARMOR_STAND, new ArmorStandRenderer()));
        modBus.post(new EntityRenderersEvent.AddLayers(renderers, skins));
        this.playerRenderers = skins;
        log.accept(keyMappings.size() + " key mappings registered");
    }

    public final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers;

    /** Loads the mod, starts the integrated server and lets one player join. */
    public static StandInLauncher launch(Path runDir, Consumer<String> log) throws Exception {
        StandInLauncher launcher = new StandInLauncher(runDir, log);
        launcher.startServer();
        launcher.joinPlayer();
        return launcher;
    }

    private void startServer() throws IOException {
        RegistryAccess.Frozen access = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        server = new MinecraftServer(access);
        server.createLevel(Level.OVERWORLD);
        server.createLevel(Level.NETHER);
        server.createLevel(Level.END);
        Path dimensions = modRoot.resolve("data").resolve(modId).resolve("dimension");
        if (Files.isDirectory(dimensions)) {
            try (Stream<Path> files = Files.list(dimensions)) {
                files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json")).sorted().forEach(n -> server.createLevel(
                        ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(modId, n.substring(0, n.length() - 5)))));
            }
        }
        // Only these six vanilla recipes exist here, on both server and client, not the full
        // vanilla data pack.
        server.getRecipeManager().replaceRecipes(vanillaRecipes());
        BuiltInRegistries.ITEM.bindTags(itemTags(modRoot.resolve("data")));
        CuriosEntityManager.load(modRoot.resolve("data")); // Curios reads its entities files from the data packs
        ServerLifecycleHooks.handleServerAboutToStart(server);
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) config.load(runDir.resolve("world").resolve("serverconfig"));
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        log.accept("Server started with " + server.levelKeys().size() + " levels");
    }

    private void joinPlayer() throws IOException {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        server.setSingleplayerProfile(profile);
        player = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(player);

        client = new Minecraft(new Window(1L, 854, 480, 2.0));
        Language.inject(Language.loadFrom(languageFiles())); // the client's resource load
        RecipeManager clientRecipes = new RecipeManager();
        clientRecipes.replaceRecipes(vanillaRecipes());
        client.level = new ClientLevel(Level.OVERWORLD, server.registryAccess(), clientRecipes);
        client.player = new LocalPlayer(client, client.level, profile);
        client.player.setPermissionLevel(player.getPermissionLevel());
        client.gameMode = new MultiPlayerGameMode();

        ServerPlayer.menuOpener = this::openClientMenu;
        MultiPlayerGameMode.server = new MultiPlayerGameMode.ServerConnection() {
            @Override public void containerClick(int containerId, int slotId, int button, ClickType type) {
                if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, button, type, player);
                syncToClient();
            }
            @Override public void containerClosed(int containerId) {
                if (player.containerMenu.containerId == containerId) player.closeContainer();
                syncToClient();
            }
            @Override public void useItem(net.minecraft.world.InteractionHand hand) {
                ItemStack stack = player.getItemInHand(hand);
                ItemStack result = stack.use(player.level(), player, hand).getObject();
                if (result != stack) player.setItemInHand(hand, result);
                syncToClient();
            }
        };
        PacketDistributor.connection = new PacketDistributor.Connection() {
            @Override public ServerPlayer serverPlayer() { return player; }
            @Override public Player clientPlayer() { return client.player; }
            @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
            @Override public void afterServerHandled(ServerPlayer p) { syncToClient(); }
        };
        log.accept("Player " + profile.getName() + " joined (permission level " + player.getPermissionLevel() + ")");
    }

    /** The client side of openMenu: the menu type's factory builds the client menu from the extra data, then its screen opens. */
    private void openClientMenu(ServerPlayer sp, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extraData) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        if (extraData != null) extraData.accept(buf);
        openScreen(menu.getType(), menu.containerId, title, buf);
        syncToClient();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openScreen(net.minecraft.world.inventory.MenuType type, int containerId, Component title, RegistryFriendlyByteBuf buf) {
        LocalPlayer cp = client.player;
        AbstractContainerMenu clientMenu = type.create(containerId, cp.getInventory(), buf);
        cp.containerMenu = clientMenu;
        MenuScreens.getScreenFactory(type).ifPresent(f -> client.setScreen((Screen) ((MenuScreens.ScreenConstructor) f).create(clientMenu, cp.getInventory(), title)));
    }

    /** The host's container sync: the server's inventory and open menu are copied to the client's. */
    public void syncToClient() {
        LocalPlayer cp = client.player;
        if (!cp.level().dimension().equals(player.level().dimension())) {
            cp.changeLevel(new ClientLevel(player.level().dimension(), server.registryAccess(), client.level.getRecipeManager()));
        }
        cp.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()); // the position packet
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) cp.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        cp.experienceLevel = player.experienceLevel; // the experience packet
        cp.experienceProgress = player.experienceProgress;
        // Only the first curio found on the server is copied, into the client's back slot 0,
        // whereas Curios itself syncs every slot.
        ItemStack back = CuriosApi.getCuriosInventory(player).flatMap(inv -> inv.findFirstCurio(s -> true)).map(r -> r.stack().copy()).orElse(ItemStack.EMPTY);
        CuriosApi.getCuriosInventory(cp).ifPresent(inv -> inv.setEquippedCurio("back", 0, back)); // Curios syncs its slots too
        AbstractContainerMenu sm = player.containerMenu;
        if (sm == player.inventoryMenu && cp.containerMenu != cp.inventoryMenu) {
            cp.clientSideCloseContainer();
            client.setScreen(null);
        }
        if (cp.containerMenu.containerId == sm.containerId) {
            NonNullList<ItemStack> items = NonNullList.create();
            sm.getItems().forEach(s -> items.add(s.copy()));
            cp.containerMenu.initializeContents(sm.getStateId(), items, sm.getCarried().copy());
        }
    }

    /** One server tick (ServerTickEvent.Pre, the levels, ServerTickEvent.Post), then the client's screen tick and the sync. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        syncToClient();
        if (client.screen != null) client.screen.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Runs a line as a command typed by the joined player. */
    public void runCommand(String line) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        syncToClient();
    }

    public void stop() {
        ServerLifecycleHooks.handleServerStopped(server);
        log.accept("Server stopped");
    }

    /** assets/<namespace>/lang/en_us.json of each namespace in the mod's resources. */
    private List<Path> languageFiles() throws IOException {
        Path assets = modRoot.resolve("assets");
        if (!Files.isDirectory(assets)) return List.of();
        try (Stream<Path> namespaces = Files.list(assets)) {
            return namespaces.sorted().map(ns -> ns.resolve("lang").resolve("en_us.json")).filter(Files::isRegularFile).toList();
        }
    }

    private List<Class<?>> scanClasses() throws IOException {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        try (Stream<Path> files = Files.walk(modRoot)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = modRoot.relativize(p).toString().replace('\\', '/').replace('/', '.');
                name = name.substring(0, name.length() - ".class".length());
                try {
                    classes.add(Class.forName(name, false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    // not loadable here (another side's class): NeoForge skips it too
                }
            }
        }
        return classes;
    }

    private int count(Registry<?> registry) {
        return (int) registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
    }

    /** A few vanilla recipes, as the server's data packs would give them. */
    private static List<RecipeHolder<?>> vanillaRecipes() {
        return List.of(
                shaped("stick", new ItemStack(Items.STICK, 4), Map.of('#', Ingredient.of(Items.OAK_PLANKS)), "#", "#"),
                shaped("crafting_table", new ItemStack(Items.CRAFTING_TABLE), Map.of('#', Ingredient.of(Items.OAK_PLANKS)), "##", "##"),
                shaped("torch", new ItemStack(Items.TORCH, 4), Map.of('X', Ingredient.of(Items.COAL, Items.CHARCOAL), '#', Ingredient.of(Items.STICK)), "X", "#"),
                shaped("chest", new ItemStack(Items.CHEST), Map.of('#', Ingredient.of(Items.OAK_PLANKS)), "###", "# #", "###"),
                smelting("stone", Items.COBBLESTONE, Items.STONE),
                smelting("deepslate", Items.COBBLED_DEEPSLATE, Items.DEEPSLATE));
    }

    /** A few vanilla item tags, as the server's data packs bind them (only the members present here). */
    private static Map<net.minecraft.tags.TagKey<net.minecraft.world.item.Item>, List<net.minecraft.core.Holder<net.minecraft.world.item.Item>>> vanillaItemTags() {
        Map<net.minecraft.tags.TagKey<net.minecraft.world.item.Item>, List<net.minecraft.core.Holder<net.minecraft.world.item.Item>>> tags = new java.util.LinkedHashMap<>();
        tags.put(itemTag("stone_tool_materials"), Stream.of(Items.COBBLESTONE, Items.BLACKSTONE, Items.COBBLED_DEEPSLATE).map(i -> (net.minecraft.core.Holder<net.minecraft.world.item.Item>) i.builtInRegistryHolder()).toList());
        tags.put(itemTag("horse_food"), Stream.of(Items.WHEAT, Items.GOLDEN_CARROT, Items.GOLDEN_APPLE).map(i -> (net.minecraft.core.Holder<net.minecraft.world.item.Item>) i.builtInRegistryHolder()).toList());
        tags.put(itemTag("coals"), Stream.of(Items.COAL, Items.CHARCOAL).map(i -> (net.minecraft.core.Holder<net.minecraft.world.item.Item>) i.builtInRegistryHolder()).toList());
        return tags;
    }

    /** The vanilla item tags above and the mod's own, data/<namespace>/tags/item/<path>.json ("values": item ids), as the data packs bind them. */
    private static Map<net.minecraft.tags.TagKey<net.minecraft.world.item.Item>, List<net.minecraft.core.Holder<net.minecraft.world.item.Item>>> itemTags(Path data) throws IOException {
        Map<net.minecraft.tags.TagKey<net.minecraft.world.item.Item>, List<net.minecraft.core.Holder<net.minecraft.world.item.Item>>> tags = vanillaItemTags();
        if (!Files.isDirectory(data)) return tags;
        java.nio.file.PathMatcher tagFile = data.getFileSystem().getPathMatcher("glob:*/tags/item/**.json");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files.filter(f -> tagFile.matches(data.relativize(f))).sorted()::iterator) {
                Path relative = data.relativize(file);
                // For data/ns/tags/item/foo/bar.json the relative path is
                // ns/tags/item/foo/bar.json; the names from index 3 give foo/bar.json, and
                // dropping .json gives the tag ns:foo/bar.
                String path = relative.subpath(3, relative.getNameCount()).toString().replace('\\', '/');
                net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag = itemTag(ResourceLocation.fromNamespaceAndPath(relative.getName(0).toString(), path.substring(0, path.length() - 5)));
                List<net.minecraft.core.Holder<net.minecraft.world.item.Item>> items = new ArrayList<>(tags.getOrDefault(tag, List.of()));
                // Each value must be a plain item id string: a #tag reference makes
                // ResourceLocation.parse throw and an object entry makes getAsString throw, and a
                // "replace" field is ignored, though vanilla tag files allow all three.
                for (com.google.gson.JsonElement id : com.google.gson.JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("values")) {
                    ResourceLocation itemId = ResourceLocation.parse(id.getAsString());
                    items.add(BuiltInRegistries.ITEM.getHolder(itemId).orElseThrow(() -> new IllegalStateException("Unknown item " + itemId + " in " + relative)));
                }
                tags.put(tag, items);
            }
        }
        return tags;
    }

    private static net.minecraft.tags.TagKey<net.minecraft.world.item.Item> itemTag(String path) {
        return itemTag(ResourceLocation.withDefaultNamespace(path));
    }

    private static net.minecraft.tags.TagKey<net.minecraft.world.item.Item> itemTag(ResourceLocation id) {
        return net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, id);
    }

    private static RecipeHolder<?> shaped(String id, ItemStack result, Map<Character, Ingredient> key, String... pattern) {
        return new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id), new ShapedRecipe("", CraftingBookCategory.MISC, ShapedRecipePattern.of(key, pattern), result));
    }

    private static RecipeHolder<?> smelting(String id, net.minecraft.world.item.Item input, net.minecraft.world.item.Item output) {
        return new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id), new SmeltingRecipe("", CookingBookCategory.BLOCKS, Ingredient.of(input), new ItemStack(output), 0.1F, 200));
    }

    /** The start: loads the mod, then runs each line typed on standard input as the player's command, ticking 20 times a second; end of input stops the server. */
    public static void main(String[] args) throws Exception {
        StandInLauncher launcher = launch(Paths.get(args.length > 0 ? args[0] : "run"), System.out::println);
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        }, "stdin");
        reader.start();
        while (reader.isAlive() || !lines.isEmpty()) {
            launcher.tick();
            for (String line; (line = lines.poll()) != null; ) {
                if (!line.isBlank()) launcher.runCommand(line.startsWith("/") ? line.substring(1) : line);
            }
            // The fixed 50 ms sleep comes after the tick and the commands, so ticks run at most 20
            // times a second and fewer when commands take time; the loop ends once standard input
            // closes and its queued lines are done.
            Thread.sleep(50);
        }
        launcher.stop();
    }
}
