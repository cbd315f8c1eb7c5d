/*
 * Client-side settings screen with three tabs: the dimensions of the shell item being worn or
 * held, client overlay options, and pocket-dimension settings. The constructor copies the current
 * config values into working fields. Buttons change only those fields, and each tab's Apply button
 * commits them: dimensions and pocket settings go to the server as packets, and overlay options
 * are written to OverlayConfig and saved. init lays out the tab strip, builds widgets only for the
 * active tab and stores the geometry that render and mouseClicked read. switchTab re-runs init to
 * rebuild the widgets.
 */
package com.gallefen.nomadsshell.client.screen;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.config.ShellConfig;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.item.ShellTier;
import com.gallefen.nomadsshell.network.UpdatePocketSettingsPacket;
import com.gallefen.nomadsshell.network.UpdateShellDimensionsPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class AllSettingsScreen extends Screen {
  /**
   * Chooses which init helper builds widgets and which render helper draws labels. init never
   * resets it, so the chosen tab survives a rebuild.
   */
  private enum Tab { THIS_BACKPACK, GENERAL, POCKET_DIMENSION }
  private Tab currentTab = Tab.THIS_BACKPACK;

  /**
   * Shared by init and render as the top of the content area. The 12-pixel close square at y 2 and
   * the item icon both sit inside this band.
   */
  private static final int TITLE_BAR_HEIGHT = 16;
  private static final int CLOSE_BTN_SIZE = 12;
  private static final int CONTENT_MARGIN = 12;

  // Layout
  private int closeBtnX, closeBtnY;
  /**
   * Used both for drawing the tabs and as the height of their click rectangles in mouseClicked.
   */
  private int tabHeight = 18;
  /**
   * These rectangles are written only by init and read by renderTabs and mouseClicked, so they are
   * all zero until init has run.
   */
  private int tabsX, tabsY, tabWidth, tabsGroupWidth;
  private int thisTabX, thisTabY, thisTabW, thisTabH;
  private int generalTabX, generalTabY, generalTabW, generalTabH;
  private int pocketTabX, pocketTabY, pocketTabW, pocketTabH;

  // Widgets - This shellpack
  private EditBox widthField;
  private EditBox heightField;
  private Button applyBackpackBtn;

  // Data model
  private ItemStack shellStack = ItemStack.EMPTY;
  private ShellItem shellItem;

  // General settings temp state
  private boolean enableOverlay;
  private boolean enableTrash;
  private boolean enableFurnace;
  private boolean enableCrafting;
  private boolean enableSettings;
  private boolean enableUpgrade;
  private int displayMode; // 0=default,1=scroll,2=tabs,3=both
  private int visibleHeight; // 0=auto
  /**
   * The step buttons keep this within 1..64, and applyGeneralChanges clamps it to the same range
   * again.
   */
  private int tabCount;
  private int uiTheme; // 0=dark,1=light,2=minecraft

  // Pocket Dimension settings temp state
  private int pocketWidth = 17;
  private int pocketLength = 17;
  private int pocketHeight = 25;
  private int pocketBackground = 0; // 0=end,1=overworld

  // Buttons for general
  private Button toggleOverlayBtn;
  private Button toggleTrashBtn;
  private Button toggleFurnaceBtn;
  private Button toggleCraftingBtn;
  private Button toggleSettingsBtn;
  private Button toggleUpgradeBtn;
  private Button cycleDisplayBtn;
  private Button vhMinusBtn;
  private Button vhPlusBtn;
  private Button tabMinusBtn;
  private Button tabPlusBtn;
  private Button applyGeneralBtn;
  private Button themeToggleBtn;

  // Pocket Dimension widgets
  private EditBox pocketWidthField;
  private EditBox pocketLengthField;
  private EditBox pocketHeightField;
  private Button pocketBackgroundBtn;
  private Button applyPocketBtn;

  /**
   * Looks for a shell in a fixed order: the worn one first, then the main hand, then the off hand.
   * The first match wins, so a worn shell takes priority over one held in hand.
   */
  public AllSettingsScreen() {
    super(Component.literal("All Settings"));
    Player player = Minecraft.getInstance().player;
    if (player != null) {
      ItemStack worn = ShellItem.findWornshell(player);
      if (!worn.isEmpty()) shellStack = worn; else {
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof ShellItem) shellStack = main; else {
          ItemStack off = player.getOffhandItem();
          if (off.getItem() instanceof ShellItem) shellStack = off;
        }
      }
      // The pattern binding casts and assigns in one step. A non-shell stack leaves shellItem
      // null, which disables the backpack tab's widgets.
      if (!shellStack.isEmpty() && shellStack.getItem() instanceof ShellItem ri) {
        shellItem = ri;
      }
    }
    // Load current general settings
    this.enableOverlay = OverlayConfig.ENABLE_OVERLAY_FEATURES.get();
    this.enableTrash = OverlayConfig.ENABLE_TRASH_BIN.get();
    this.enableFurnace = OverlayConfig.ENABLE_FURNACE.get();
    this.enableCrafting = OverlayConfig.ENABLE_CRAFTING_TABLE.get();
    this.enableSettings = OverlayConfig.ENABLE_SETTINGS.get();
    this.enableUpgrade = OverlayConfig.ENABLE_UPGRADE.get();
    this.displayMode = OverlayConfig.SETTINGS_DISPLAY_MODE.get();
    this.visibleHeight = OverlayConfig.SETTINGS_VISIBLE_HEIGHT.get();
    this.tabCount = OverlayConfig.SETTINGS_TAB_COUNT.get();
    this.uiTheme = OverlayConfig.getUiTheme();
    // These are the server config values as the client currently holds them. The screen only edits
    // them locally and asks the server to change them through a packet.
    this.pocketWidth = ShellConfig.SERVER.teleporterPocketWidth.get();
    this.pocketLength = ShellConfig.SERVER.teleporterPocketLength.get();
    this.pocketHeight = ShellConfig.SERVER.teleporterPocketHeight.get();
    this.pocketBackground = ShellConfig.SERVER.teleporterPocketBackground.get();
  }

  @Override
  protected void init() {
    super.init();
    // Clears the previous widgets, because switchTab calls init again and the old tab's widgets
    // would otherwise stay on screen and keep receiving clicks.
    clearWidgets();
    int sw = this.width;
    int contentTop = TITLE_BAR_HEIGHT;

    // Tabs group at top (centered)
    tabsY = contentTop + 6;
    // The tab width is a sixth of the inner width, with a minimum of 100. With a width of 800:
    // (800-24)/6 = 129, the group is 129*3+16 = 403, and tabsX = (800-403)/2 = 198. With a width
    // of 480 the minimum applies, the group is 316 wide and tabsX = 82.
    tabWidth = Math.max(100, (sw - CONTENT_MARGIN * 2) / 6);
    tabsGroupWidth = tabWidth * 3 + 16; // 2 gaps
    tabsX = (sw - tabsGroupWidth) / 2;
    thisTabX = tabsX; thisTabY = tabsY; thisTabW = tabWidth; thisTabH = tabHeight;
    generalTabX = tabsX + tabWidth + 8; generalTabY = tabsY; generalTabW = tabWidth; generalTabH = tabHeight;
    pocketTabX = tabsX + tabWidth * 2 + 16; pocketTabY = tabsY; pocketTabW = tabWidth; pocketTabH = tabHeight;

    int contentX = CONTENT_MARGIN;
    // Evaluates to 16+6+18+10 = 50. render passes contentTop+28 = 44 to its helpers, so each label
    // offset there is measured from a point 6 pixels higher than the widget offsets here.
    int contentY = tabsY + tabHeight + 10; // below tabs, above content region
    if (currentTab == Tab.THIS_BACKPACK) {
      initBackpackTab(contentX, contentY);
    } else if (currentTab == Tab.GENERAL) {
      initGeneralTab(contentX, contentY);
    } else {
      initPocketDimensionTab(contentX, contentY);
    }
    // Close button
    closeBtnX = sw - CONTENT_MARGIN - CLOSE_BTN_SIZE/2;
    closeBtnY = 2;
  }

  /**
   * Clicking the tab that is already active does nothing, so its widgets and any text typed into
   * them are kept. Any other tab triggers a full widget rebuild.
   */
  private void switchTab(Tab tab) {
    if (currentTab == tab) return;
    currentTab = tab;
    init();
  }

  /**
   * The fields are pre-filled from the stack's current width and height each time this runs. If no
   * shell exists, no widgets are added, and renderBackpackTab shows a message instead.
   */
  private void initBackpackTab(int contentX, int contentY) {
    final int fieldW = 100;
    final int fieldH = 20;
    // The rows sit 40 pixels apart: width at startY, height at startY+40 and the Apply button at
    // startY+80. With a contentY of 50, the width field's top is at 84.
    int startY = contentY + 34;
    // Row 1: Width
    int labelX = contentX + 20;
    int fieldX = labelX + 110;
    if (shellItem != null) {
      if (!shellStack.isEmpty()) {
        int curW = shellItem.getWidth(shellStack);
        int curH = shellItem.getHeight(shellStack);
        widthField = new EditBox(this.font, fieldX, startY, fieldW, fieldH, Component.literal("Width"));
        widthField.setMaxLength(5);
        widthField.setValue(String.valueOf(curW));
        // The filter accepts an empty string, so the user can clear the field. Apply then fails to
        // parse it and does nothing.
        widthField.setFilter(this::isNonNegativeInt);
        addRenderableWidget(widthField);

        // Row 2: Height
        heightField = new EditBox(this.font, fieldX, startY + 40, fieldW, fieldH, Component.literal("Height"));
        heightField.setMaxLength(5);
        heightField.setValue(String.valueOf(curH));
        heightField.setFilter(this::isNonNegativeInt);
        addRenderableWidget(heightField);

        // Apply button
        applyBackpackBtn = Button.builder(Component.translatable("nomadsshell.ui.apply"), this::applyBackpackChanges)
            .bounds(fieldX - 10, startY + 80, 80, 20)
            .build();
        addRenderableWidget(applyBackpackBtn);
      }
    }
  }

  private void initGeneralTab(int contentX, int contentY) {
    int y = contentY + 40; // space after header
    int x = contentX + 20;
    int w = 140;

    // Theme selector button
    themeToggleBtn = Button.builder(Component.literal(themeLabel()), b -> {
      uiTheme = (uiTheme + 1) % 3;
      themeToggleBtn.setMessage(Component.literal(themeLabel()));
    }).bounds(x, y, w + 40, 20).build();
    addRenderableWidget(themeToggleBtn);
    y += 26;

    // Toggles
    toggleOverlayBtn = Button.builder(Component.literal(labelOnOff("Overlay Features", enableOverlay)), b -> {
      enableOverlay = !enableOverlay; toggleOverlayBtn.setMessage(Component.literal(labelOnOff("Overlay Features", enableOverlay)));
    }).bounds(x, y, w, 20).build(); addRenderableWidget(toggleOverlayBtn); y += 24;
    toggleTrashBtn = Button.builder(Component.literal(labelOnOff("Trash Bin", enableTrash)), b -> {
      enableTrash = !enableTrash; toggleTrashBtn.setMessage(Component.literal(labelOnOff("Trash Bin", enableTrash)));
    }).bounds(x, y, w, 20).build(); addRenderableWidget(toggleTrashBtn); y += 24;
    toggleFurnaceBtn = Button.builder(Component.literal(labelOnOff("Furnace", enableFurnace)), b -> {
      enableFurnace = !enableFurnace; toggleFurnaceBtn.setMessage(Component.literal(labelOnOff("Furnace", enableFurnace)));
    }).bounds(x, y, w, 20).build(); addRenderableWidget(toggleFurnaceBtn); y += 24;
    toggleCraftingBtn = Button.builder(Component.literal(labelOnOff("Crafting", enableCrafting)), b -> {
      enableCrafting = !enableCrafting; toggleCraftingBtn.setMessage(Component.literal(labelOnOff("Crafting", enableCrafting)));
    }).bounds(x, y, w, 20).build(); addRenderableWidget(toggleCraftingBtn); y += 24;
    toggleSettingsBtn = Button.builder(Component.literal(labelOnOff("Settings", enableSettings)), b -> {
      enableSettings = !enableSettings; toggleSettingsBtn.setMessage(Component.literal(labelOnOff("Settings", enableSettings)));
    }).bounds(x, y, w, 20).build(); addRenderableWidget(toggleSettingsBtn); y += 24;
    toggleUpgradeBtn = Button.builder(Component.literal(labelOnOff("Upgrade", enableUpgrade)), b -> {
      enableUpgrade = !enableUpgrade; toggleUpgradeBtn.setMessage(Component.literal(labelOnOff("Upgrade", enableUpgrade)));
    }).bounds(x, y, w, 20).build(); addRenderableWidget(toggleUpgradeBtn); y += 30;

    // Display mode
    cycleDisplayBtn = Button.builder(Component.literal(displayModeLabel()), b -> {
      // Wraps through the four display modes, 0 to 3.
      displayMode = (displayMode + 1) % 4;
      cycleDisplayBtn.setMessage(Component.literal(displayModeLabel()));
    }).bounds(x, y, w + 40, 20).build();
    addRenderableWidget(cycleDisplayBtn); y += 26;

    // Visible height step
    vhMinusBtn = Button.builder(Component.literal("-"), b -> {
      int cur = visibleHeight <= 0 ? 10 : visibleHeight;
      visibleHeight = Math.max(1, cur - 1);
    }).bounds(x, y, 20, 20).build(); addRenderableWidget(vhMinusBtn);
    vhPlusBtn = Button.builder(Component.literal("+"), b -> {
      int maxRows = 512;
      // Starting from auto, the first press of plus gives 11. The result is capped at 512.
      int cur = visibleHeight <= 0 ? 10 : visibleHeight;
      visibleHeight = Math.min(maxRows, cur + 1);
    }).bounds(x + 24, y, 20, 20).build(); addRenderableWidget(vhPlusBtn);
    y += 26;

    // Tab count step
    tabMinusBtn = Button.builder(Component.literal("-"), b -> tabCount = Math.max(1, tabCount - 1)).bounds(x, y, 20, 20).build(); addRenderableWidget(tabMinusBtn);
    tabPlusBtn = Button.builder(Component.literal("+"), b -> tabCount = Math.min(64, tabCount + 1)).bounds(x + 24, y, 20, 20).build(); addRenderableWidget(tabPlusBtn);
    y += 30;

    // Apply
    applyGeneralBtn = Button.builder(Component.translatable("nomadsshell.ui.apply"), this::applyGeneralChanges)
      .bounds(x, y, 80, 20).build();
    addRenderableWidget(applyGeneralBtn);
  }

  /**
   * The fields are filled from the working values, which change only on a successful Apply. Text
   * typed here but not applied is replaced by those values when the tab is rebuilt.
   */
  private void initPocketDimensionTab(int contentX, int contentY) {
    int y = contentY + 40; // space after header
    int x = contentX + 20;
    final int fieldW = 100;
    final int fieldH = 20;

    // Width field
    pocketWidthField = new EditBox(this.font, x + 120, y, fieldW, fieldH, Component.literal("Width"));
    pocketWidthField.setMaxLength(5);
    pocketWidthField.setValue(String.valueOf(pocketWidth));
    pocketWidthField.setFilter(this::isNonNegativeInt);
    addRenderableWidget(pocketWidthField);
    y += 30;

    // Length field
    pocketLengthField = new EditBox(this.font, x + 120, y, fieldW, fieldH, Component.literal("Length"));
    pocketLengthField.setMaxLength(5);
    pocketLengthField.setValue(String.valueOf(pocketLength));
    pocketLengthField.setFilter(this::isNonNegativeInt);
    addRenderableWidget(pocketLengthField);
    y += 30;

    // Height field
    pocketHeightField = new EditBox(this.font, x + 120, y, fieldW, fieldH, Component.literal("Height"));
    pocketHeightField.setMaxLength(5);
    pocketHeightField.setValue(String.valueOf(pocketHeight));
    pocketHeightField.setFilter(this::isNonNegativeInt);
    addRenderableWidget(pocketHeightField);
    y += 30;

    // Background toggle
    pocketBackgroundBtn = Button.builder(Component.literal(pocketBackgroundLabel()), b -> {
      // Alternates between 0 and 1. pocketBackgroundLabel maps 1 to Overworld and anything else to
      // End.
      pocketBackground = (pocketBackground + 1) % 2;
      pocketBackgroundBtn.setMessage(Component.literal(pocketBackgroundLabel()));
    }).bounds(x + 120, y, 120, 20).build();
    addRenderableWidget(pocketBackgroundBtn);
    y += 40;

    // Apply button
    applyPocketBtn = Button.builder(Component.translatable("nomadsshell.ui.apply"), this::applyPocketChanges)
      .bounds(x + 120, y, 80, 20).build();
    addRenderableWidget(applyPocketBtn);
  }

  /**
   * Parses both fields; an empty field throws NumberFormatException, and the apply is skipped.
   * Each value is then clamped to 1..the tier's maximum from the server config. For example, with
   * a maximum of 9, an input of 0 becomes 1 and an input of 12 becomes 9. The packet carries only
   * the two numbers.
   */
  private void applyBackpackChanges(Button ignored) {
    // Matches the condition under which widthField and heightField were created, so neither is
    // null past this point.
    if (shellItem == null || shellStack.isEmpty()) return;
    try {
      int w = Integer.parseInt(widthField.getValue());
      int h = Integer.parseInt(heightField.getValue());
      ShellTier tier = shellItem.getTier();
      int maxW = ShellConfig.SERVER.getWidth(tier);
      int maxH = ShellConfig.SERVER.getHeight(tier);
      w = Math.max(1, Math.min(maxW, w));
      h = Math.max(1, Math.min(maxH, h));
      PacketDistributor.sendToServer(new UpdateShellDimensionsPacket(w, h));
      if (minecraft != null && minecraft.player != null) {
      }
    } catch (NumberFormatException ignore) { }
  }

  /**
   * Writes every working value and then saves the spec once, so all the values land in the file
   * together. Visible height is stored as at least 0 and the tab count as 1..64. Any exception
   * thrown by a set or by the save ends the method.
   */
  private void applyGeneralChanges(Button ignored) {
    try {
      OverlayConfig.ENABLE_OVERLAY_FEATURES.set(enableOverlay);
      OverlayConfig.ENABLE_TRASH_BIN.set(enableTrash);
      OverlayConfig.ENABLE_FURNACE.set(enableFurnace);
      OverlayConfig.ENABLE_CRAFTING_TABLE.set(enableCrafting);
      OverlayConfig.ENABLE_SETTINGS.set(enableSettings);
      OverlayConfig.ENABLE_UPGRADE.set(enableUpgrade);
      OverlayConfig.SETTINGS_DISPLAY_MODE.set(displayMode);
      OverlayConfig.SETTINGS_VISIBLE_HEIGHT.set(Math.max(0, visibleHeight));
      OverlayConfig.SETTINGS_TAB_COUNT.set(Math.max(1, Math.min(64, tabCount)));
      OverlayConfig.UI_THEME.set(uiTheme);
      OverlayConfig.SPEC.save();
      if (minecraft != null && minecraft.player != null) {
      }
    } catch (Exception ignore) { }
  }

  /**
   * Parses the three fields in order, with minimums of 1, 1 and 3. The fields are parsed one at a
   * time, so if width parses and length is empty, pocketWidth is already updated when the
   * exception stops the method, and no packet is sent.
   */
  private void applyPocketChanges(Button ignored) {
    try {
      pocketWidth = Math.max(1, Integer.parseInt(pocketWidthField.getValue()));
      pocketLength = Math.max(1, Integer.parseInt(pocketLengthField.getValue()));
      pocketHeight = Math.max(3, Integer.parseInt(pocketHeightField.getValue()));
      // The packet carries the clamped values together with the background choice, 0 or 1.
      PacketDistributor.sendToServer(new UpdatePocketSettingsPacket(
        pocketWidth, pocketLength, pocketHeight, pocketBackground));
      if (minecraft != null && minecraft.player != null) {
      }
    } catch (NumberFormatException ignore) { 
      if (minecraft != null && minecraft.player != null) {
      }
    }
  }

  private String pocketBackgroundLabel() {
    return "Background: " + (pocketBackground == 1 ? "Overworld" : "End");
  }

  /**
   * An empty or null value is accepted so that the field can be cleared. A leading "-" fails to
   * parse and is rejected. Together with the maximum length of 5, accepted values are limited to
   * 0..99999.
   */
  private boolean isNonNegativeInt(String s) {
    if (s == null || s.isEmpty()) return true;
    try { return Integer.parseInt(s) >= 0; } catch (NumberFormatException e) { return false; }
  }

  /**
   * Builds the label from a literal feature name and the translated on or off word.
   */
  private String labelOnOff(String base, boolean on) {
    return base + ": " + (on ? Component.translatable("nomadsshell.ui.on").getString() : Component.translatable("nomadsshell.ui.off").getString());
  }
  /**
   * Any value outside 1..3 falls through to the default label.
   */
  private String displayModeLabel() {
    String s;
    switch (displayMode) {
      case 1 -> s = "Mode: Scroll Bar";
      case 2 -> s = Component.translatable("nomadsshell.ui.mode_tabs").getString();
      case 3 -> s = Component.translatable("nomadsshell.ui.mode_both").getString();
      default -> s = Component.translatable("nomadsshell.ui.mode_default").getString();
    }
    return s;
  }
  /**
   * Any value other than 1 or 2 shows the dark theme label.
   */
  private String themeLabel() {
    String s;
    switch (uiTheme) {
      case 1 -> s = Component.translatable("nomadsshell.ui.theme_light").getString();
      case 2 -> s = Component.translatable("nomadsshell.ui.theme_minecraft").getString();
      default -> s = Component.translatable("nomadsshell.ui.theme_dark").getString();
    }
    return s;
  }

  /**
   * Replaces the default background with a single full-screen fill in the theme's dim colour.
   */
  @Override
  public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    g.fill(0, 0, this.width, this.height, Theme.overlayDim());
  }

  @Override
  public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    // Draws from back to front: dim layer, title bar, icon and text, close square, content area,
    // tabs, subheading, tab labels and finally the widgets. The content fill starts at
    // TITLE_BAR_HEIGHT, so it does not cover the title bar.
    renderBackground(g, mouseX, mouseY, partialTick);
    int sw = this.width;
    int sh = this.height;
    // Title bar
    g.fill(0, 0, sw, TITLE_BAR_HEIGHT, Theme.titleBarBg());
    g.fill(0, TITLE_BAR_HEIGHT - 1, sw, TITLE_BAR_HEIGHT, Theme.titleBarBorder());

    // Worn shell icon (bundle as fallback)
    try {
      ItemStack ruck = ShellItem.findWornshell(Minecraft.getInstance().player);
      if (!ruck.isEmpty()) {
        g.renderItem(ruck, CONTENT_MARGIN/2, 2);
      } else {
        // When nothing is worn, a bundle is drawn in the same place, at x 6 and y 2.
        g.renderItem(new ItemStack(Items.BUNDLE), CONTENT_MARGIN/2, 2);
      }
    } catch (Throwable ignored) { }

    // Title text
    g.drawString(this.font, Component.translatable("nomadsshell.settings.title").getString(), CONTENT_MARGIN + 14, 4, Theme.titleText());
    g.drawString(this.font, Component.translatable("nomadsshell.settings.close_hint").getString(), sw - 70, 4, Theme.hintText());

    // Close button square
    int closeX = closeBtnX, closeY = closeBtnY;
    g.fill(closeX, closeY, closeX + CLOSE_BTN_SIZE, closeY + CLOSE_BTN_SIZE, Theme.panelBg());
    g.fill(closeX - 1, closeY - 1, closeX + CLOSE_BTN_SIZE + 1, closeY, Theme.titleBarBorder());
    g.fill(closeX - 1, closeY + CLOSE_BTN_SIZE, closeX + CLOSE_BTN_SIZE + 1, closeY + CLOSE_BTN_SIZE + 1, Theme.titleBarBorder());
    g.fill(closeX - 1, closeY, closeX, closeY + CLOSE_BTN_SIZE, Theme.titleBarBorder());
    g.fill(closeX + CLOSE_BTN_SIZE, closeY, closeX + CLOSE_BTN_SIZE + 1, closeY + CLOSE_BTN_SIZE, Theme.titleBarBorder());
    g.fill(closeX + 3, closeY + 3, closeX + CLOSE_BTN_SIZE - 3, closeY + 4, 0xFFE2E2E2);
    g.fill(closeX + 3, closeY + CLOSE_BTN_SIZE - 4, closeX + CLOSE_BTN_SIZE - 3, closeY + CLOSE_BTN_SIZE - 3, 0xFFE2E2E2);
    g.fill(closeX + 3, closeY + 3, closeX + 4, closeY + CLOSE_BTN_SIZE - 3, 0xFFE2E2E2);
    g.fill(closeX + CLOSE_BTN_SIZE - 4, closeY + 3, closeX + CLOSE_BTN_SIZE - 3, closeY + CLOSE_BTN_SIZE - 3, 0xFFE2E2E2);

    // Content background (below title bar)
    int contentTop = TITLE_BAR_HEIGHT;
    // Covers everything from the title bar down to the bottom of the screen. The first row is
    // redrawn in the top-line colour.
    g.fill(0, contentTop, sw, sh, Theme.contentBg());
    g.fill(0, contentTop, sw, contentTop + 1, Theme.contentTopLine());

    // Draw tabs area
    renderTabs(g, mouseX, mouseY);

    // Subheading below tabs
    int titleY = contentTop + 30;
    String title = switch (currentTab) {
      case THIS_BACKPACK -> Component.translatable("nomadsshell.ui.this_backpack").getString();
      case GENERAL -> Component.translatable("nomadsshell.ui.general").getString();
      case POCKET_DIMENSION -> Component.translatable("nomadsshell.ui.pocket_dimension").getString();
    };
    g.drawCenteredString(this.font, title, sw / 2, titleY, Theme.textPrimary());

    // Draw content of active tab
    int contentX = CONTENT_MARGIN;
    int contentY = contentTop + 28;
    if (currentTab == Tab.THIS_BACKPACK) {
      renderBackpackTab(g, contentX, contentY);
    } else if (currentTab == Tab.GENERAL) {
      renderGeneralTab(g, contentX, contentY);
    } else {
      renderPocketDimensionTab(g, contentX, contentY);
    }
    // super.render is not called, so this loop is the only place where the widgets are drawn. It
    // runs last so that they appear above the custom fills.
    for (Renderable w : this.renderables) { w.render(g, mouseX, mouseY, partialTick); }
  }

  /**
   * The separator sits 2 pixels below the tab row and spans the whole group, gaps included.
   */
  private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
    // base separator below tabs row
    int sepY = tabsY + tabHeight + 2;
    g.fill(tabsX, sepY, tabsX + tabsGroupWidth, sepY + 1, Theme.contentTopLine());

    // draw tabs
    drawTab(g, mouseX, mouseY, thisTabX, thisTabY, thisTabW, thisTabH, Component.translatable("nomadsshell.ui.this_backpack").getString(), currentTab == Tab.THIS_BACKPACK);
    drawTab(g, mouseX, mouseY, generalTabX, generalTabY, generalTabW, generalTabH, Component.translatable("nomadsshell.ui.general").getString(), currentTab == Tab.GENERAL);
    drawTab(g, mouseX, mouseY, pocketTabX, pocketTabY, pocketTabW, pocketTabH, Component.translatable("nomadsshell.ui.pocket_dimension").getString(), currentTab == Tab.POCKET_DIMENSION);
  }

  private void drawTab(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w, int h, String label, boolean active) {
    // Uses inclusive bounds, the same as the hit test in mouseClicked, so the hover highlight and
    // the clickable area match.
    boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    // hover fill (only for non-active tabs)
    if (hovered && !active) {
      int hoverOverlay = Theme.isLight() ? 0x14000000 : 0x14FFFFFF; // dark tint on light theme, light tint otherwise
      g.fill(x, y, x + w, y + h, hoverOverlay);
    }
    // text
    int tw = font.width(label);
    int tx = x + (w - tw) / 2;
    // Centers an 8-pixel line of text: with a height of 18 the text starts 5 pixels down.
    int ty = y + (h - 8) / 2;
    g.drawString(this.font, label, tx, ty, active ? Theme.textPrimary() : Theme.textSecondary());
    // active underline only under text
    if (active) {
      // For w = 129 and tw = 60: the offset is max(6, 34-6) = 28, the width is min(117, 72) = 72
      // and the line sits at y+19, two pixels thick. The max and min keep the underline at least 6
      // pixels inside each side of the tab.
      int ux = x + Math.max(CONTENT_MARGIN / 2, (w - tw) / 2 - 6);
      int uw = Math.min(w - CONTENT_MARGIN, tw + 12);
      int uy = y + h + 1;
      g.fill(ux, uy, ux + uw, uy + 2, Theme.titleBarBorder());
    }
  }

  /**
   * Reads the live dimensions from the stack every frame. With contentY = 44 the width label is at
   * 88, 4 pixels below the top of the width field at 84.
   */
  private void renderBackpackTab(GuiGraphics g, int contentX, int contentY) {
    int centerX = this.width / 2;
    if (shellItem != null && !shellStack.isEmpty()) {
      int curW = shellItem.getWidth(shellStack);
      int curH = shellItem.getHeight(shellStack);
      int slots = curW * curH;
      ShellTier tier = shellItem.getTier();
      int maxW = ShellConfig.SERVER.getWidth(tier);
      int maxH = ShellConfig.SERVER.getHeight(tier);
      g.drawCenteredString(this.font,
        Component.translatable("nomadsshell.settings.current_config", curW, curH, slots).getString(),
        centerX, contentY + 20, Theme.textSecondary());

      g.drawString(this.font, Component.translatable("nomadsshell.settings.width").getString() + " (1.." + maxW + "):", contentX + 20, contentY + 44, Theme.textPrimary());
      g.drawString(this.font, Component.translatable("nomadsshell.settings.height").getString() + " (1.." + maxH + "):", contentX + 20, contentY + 84, Theme.textPrimary());

      // Preview
      try {
        // Reparses the fields every frame, so the preview follows typing, and an empty field shows
        // the invalid text instead. Zero is raised to 1 only in the total: "0" by 5 shows as 0×5
        // with a total of 5.
        int w = Integer.parseInt(widthField.getValue());
        int h = Integer.parseInt(heightField.getValue());
        int total = Math.max(1, w) * Math.max(1, h);
        // Chooses one of three colours by size band: up to 256, up to 1000, and above 1000.
        int color = total <= 256 ? 0x55FF55 : (total <= 1000 ? 0xFFAA00 : 0xFF5555);
        g.drawCenteredString(this.font, "Preview: " + w + "×" + h + " (" + total + ")", centerX, contentY + 114, color);
      } catch (NumberFormatException ignored) {
        g.drawCenteredString(this.font, "Invalid input", centerX, contentY + 114, 0xFF5555);
      }
    } else {
      g.drawCenteredString(this.font, "No shell found to configure.", centerX, contentY + 60, 0xFF8888);
    }
  }

  /**
   * The headers are drawn 12 pixels above their section's y. With contentY = 44 the widgets header
   * is at 72 and the display header, 158 lower, is at 230.
   */
  private void renderGeneralTab(GuiGraphics g, int contentX, int contentY) {
    int x = contentX + 20;
    // Section titles
    int sectionY = contentY + 40;
    g.drawString(this.font, Component.translatable("nomadsshell.settings.widgets").getString(), x, sectionY - 12, Theme.textPrimary());
    // Skip past the six toggle rows (6 * 24)
    int dispY = sectionY + 6 + 144 + 8; // small gap
    g.drawString(this.font, Component.translatable("nomadsshell.settings.display").getString(), x, dispY - 12, Theme.textPrimary());
     // Values for steppers
     g.drawString(this.font, Component.translatable("nomadsshell.settings.visible_height_value", visibleHeight <= 0 ? Component.translatable("nomadsshell.ui.auto").getString() : String.valueOf(visibleHeight)).getString(), x + 50, dispY + 16, Theme.textSecondary());
     g.drawString(this.font, Component.translatable("nomadsshell.settings.tabs_value", tabCount).getString(), x + 50, dispY + 42, Theme.textSecondary());
  }

  /**
   * The labels are spaced 30 pixels apart to match the fields, which are drawn 120 pixels to the
   * right of them.
   */
  private void renderPocketDimensionTab(GuiGraphics g, int contentX, int contentY) {
    int x = contentX + 20;
    int y = contentY + 40;
    
    // Draw labels
    g.drawString(this.font, Component.translatable("nomadsshell.settings.pocket_width").getString(), x, y, Theme.textPrimary());
    y += 30;
    g.drawString(this.font, Component.translatable("nomadsshell.settings.pocket_length").getString(), x, y, Theme.textPrimary());
    y += 30;
    g.drawString(this.font, Component.translatable("nomadsshell.settings.pocket_height").getString(), x, y, Theme.textPrimary());
    y += 30;
    g.drawString(this.font, Component.translatable("nomadsshell.settings.pocket_background").getString(), x, y, Theme.textPrimary());
  }

  @Override
  public boolean isPauseScreen() { return false; }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    if (button == 0) {
      if (mouseX >= closeBtnX && mouseX <= closeBtnX + CLOSE_BTN_SIZE && mouseY >= closeBtnY && mouseY <= closeBtnY + CLOSE_BTN_SIZE) {
        this.onClose();
        return true;
      }
      // Tab clicks
      if (mouseX >= thisTabX && mouseX <= thisTabX + thisTabW && mouseY >= thisTabY && mouseY <= thisTabY + thisTabH) {
        switchTab(Tab.THIS_BACKPACK); return true;
      }
      if (mouseX >= generalTabX && mouseX <= generalTabX + generalTabW && mouseY >= generalTabY && mouseY <= generalTabY + generalTabH) {
        switchTab(Tab.GENERAL); return true;
      }
      if (mouseX >= pocketTabX && mouseX <= pocketTabX + pocketTabW && mouseY >= pocketTabY && mouseY <= pocketTabY + pocketTabH) {
        switchTab(Tab.POCKET_DIMENSION); return true;
      }
    }
    return super.mouseClicked(mouseX, mouseY, button);
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // Escape and E both close the screen, and both are handled before the superclass sees the key.
    if (keyCode == GLFW.GLFW_KEY_E || keyCode == GLFW.GLFW_KEY_ESCAPE) { this.onClose(); return true; }
    // Every other key goes to the superclass, which handles focused widgets and the default
    // behaviour.
    return super.keyPressed(keyCode, scanCode, modifiers);
  }
}
