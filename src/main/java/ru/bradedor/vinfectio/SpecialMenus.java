/*
 * Builds the chest-menu editors for one infection stage's special effects: sunlight burning,
 * control restrictions, enchantment vulnerability, block rules and flight. All screens are built
 * with the AdminMenus helper. overview is the hub, and each submenu reopens through a back
 * Runnable that it hands to ui.save or ui.ask, so the admin sees the changed values. Every edit
 * writes straight into the shared, mutable Infection.Stage and its rule objects. Typed values go
 * through input, which runs a validating setter and then notifies the plugin, while toggles notify
 * through ui.save alone.
 */
package ru.bradedor.vinfectio;

import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.bradedor.vinfectio.model.Infection;

/**
 * Holds no state of its own beyond its two collaborators, so each screen is rebuilt from the live
 * rule objects every time it opens.
 */
final class SpecialMenus {
    /**
     * Used only by input, to call definitionChanged after a typed value has been applied.
     */
    private final VinfectioPlugin plugin;
    /**
     * Supplies menu creation, buttons, saving, prompts, paging and target editing for every screen
     * here.
     */
    private final AdminMenus ui;
    SpecialMenus(VinfectioPlugin plugin, AdminMenus ui) {
        this.plugin = plugin; this.ui = ui;
    }

    /**
     * Entry screen listing the five effect groups. Each button label shows the group's current on
     * state, or the rule count for blocks, and clicking opens that group's editor.
     */
    void overview(Player p, Infection infection, Infection.Stage stage) {
        // The condition passed to ui.menu is ui.live for this infection and stage. Every screen in
        // this class passes the same kind of condition, and the block editor adds one more check.
        AdminMenus.Menu m = ui.menu(Messages.text("special-menus-vinfectio-stage-functions"), () -> ui.live(infection, stage));
        // The extra lore line shows who the effect targets, read from the sunlight rule through
        // ui.targetLabel.
        ui.button(m,10,Material.FLINT_AND_STEEL,Messages.text("special-menus-sunlight-burning") + ui.on(stage.sunlight.enabled),c->sunlight(p,infection,stage),Messages.text("admin-menus-player") + ui.targetLabel(stage.sunlight));
        ui.button(m,12,Material.COMPASS,Messages.text("special-menus-controls") + ui.on(stage.controls.enabled),c->controls(p,infection,stage),Messages.text("special-menus-action-restrictions-and-opposing-wasd-movement"),Messages.text("special-menus-movement-through-velocity-impulses"),Messages.text("special-menus-mouse-inversion-is-disabled"),Messages.text("admin-menus-player") + ui.targetLabel(stage.controls));
        ui.button(m,14,Material.IRON_SWORD,Messages.text("special-menus-vulnerability") + ui.on(stage.vulnerability.enabled),c->vulnerability(p,infection,stage),Messages.text("special-menus-extra-damage-from-smite"),Messages.text("special-menus-and-bane-of-arthropods"),Messages.text("admin-menus-player") + ui.targetLabel(stage.vulnerability));
        // Block rules have no single on flag because each rule is toggled on its own, so the label
        // shows how many rules exist. The list always opens on page 0.
        ui.button(m,16,Material.COBWEB,Messages.text("special-menus-block-rules") + stage.blocks.size(),c->blocks(p,infection,stage,0),Messages.text("special-menus-create-blocks-nearby-or-under-the-player"),Messages.text("special-menus-temporary-replacement-with-restoration"));
        ui.button(m,28,Material.FEATHER,Messages.text("special-menus-flight") + ui.on(stage.flight.enabled),c->flight(p,infection,stage),Messages.text("special-menus-double-tap-space-just-like-creative-mode"),Messages.text("special-menus-height-total-flight-time-and-cooldown"),Messages.text("admin-menus-player") + ui.targetLabel(stage.flight));
        // The back button leaves this class and returns to AdminMenus' stage screen.
        ui.back(m,()->ui.stage(p,infection,stage));
        ui.open(p,m);
    }

    /**
     * Lays out the activation settings shared by sunlight, controls, vulnerability and flight:
     * enabled, permanent or chance-based, chance, interval and duration. It also adds the target
     * button. It fills slots 0 to 8 plus whatever ui.target adds, so callers place their own
     * controls from slot 10 onward. back is the caller's own reopen action, so any change here
     * redraws the specific effect screen rather than a generic one.
     */
    private void activation(Player p, AdminMenus.Menu m, Infection infection, Infection.Activation rule, Runnable back) {
        // The dye colour is chosen when the menu is built. Flipping the flag only shows up because
        // ui.save is given back, which rebuilds the screen.
        ui.button(m,0,rule.enabled?Material.LIME_DYE:Material.GRAY_DYE,Messages.text("special-menus-function") + ui.on(rule.enabled),c->{rule.enabled=!rule.enabled;ui.save(infection,back);});
        // Both lore lines explain both modes, whichever is current.
        ui.button(m,2,Material.REPEATER,Messages.text("admin-menus-mode")+(rule.permanent?Messages.text("special-menus-continuous"):Messages.text("admin-menus-chance-based")),c->{rule.permanent=!rule.permanent;ui.save(infection,back);},Messages.text("special-menus-continuous-active-throughout-this-stage"),Messages.text("special-menus-chance-based-temporary-activation"));
        // Validation.number bounds the chance to 0..100. Input outside that range or unreadable
        // input is expected to throw before the assignment, so the old chance stays.
        input(p,m,4,Material.GOLD_NUGGET,Messages.text("admin-menus-chance")+rule.chance+"%",Messages.text("special-menus-chance-at-each-check-0-100"),infection,text->rule.chance=Validation.number(text,0,100),back);
        // TimeSpan.positive is used for both interval and duration, so zero is not accepted here,
        // unlike the flight time and cooldown fields.
        input(p,m,6,Material.CLOCK,Messages.text("admin-menus-check-every")+TimeSpan.format(rule.interval),Messages.text("special-menus-check-interval-5s-2m-1h-1d"),infection,text->rule.interval=TimeSpan.positive(text),back);
        input(p,m,8,Material.CLOCK,Messages.text("special-menus-activation-duration")+TimeSpan.format(rule.duration),Messages.text("special-menus-activation-duration-5s-2m-1h-1d"),infection,text->rule.duration=TimeSpan.positive(text),back);
        // Adds the target editor for this activation rule, which is the same object shown by
        // targetLabel on the overview.
        ui.target(p,m,infection,rule,back);
    }

    /**
     * Flight editor. Classic mode toggles between unlimited flight and the height, time and
     * cooldown limits set below it.
     */
    private void flight(Player p, Infection infection, Infection.Stage stage) {
        Infection.Flight rule = stage.flight; AdminMenus.Menu m = ui.menu(Messages.text("special-menus-vinfectio-flight"), () -> ui.live(infection,stage)); Runnable back=()->flight(p,infection,stage); activation(p,m,infection,rule,back);
        // The limit inputs stay on screen in classic mode too. The info book on slot 30 says they
        // apply only in limited mode.
        ui.button(m,10,Material.FEATHER,Messages.text("special-menus-flight")+(rule.classic?Messages.text("special-menus-classic"):Messages.text("special-menus-limited")),c->{rule.classic=!rule.classic;ui.save(infection,back);},Messages.text("special-menus-classic-no-height-time-or-cooldown-limits"),Messages.text("special-menus-limited-uses-the-settings-below"),Messages.text("special-menus-double-tap-space-to-start-or-stop-flying"));
        // 0 is a valid height and displays as unlimited. For example, entering 0 shows the
        // unlimited text, while 64 shows 64 followed by the blocks suffix. The upper bound is
        // 4096.
        input(p,m,12,Material.SCAFFOLDING,Messages.text("special-menus-height")+(rule.maxHeight==0?Messages.text("special-menus-unlimited"):rule.maxHeight+Messages.text("admin-menus-blocks")),Messages.text("special-menus-maximum-rise-above-takeoff-0-4096-blocks-use-0-for-unlimited"),infection,text->rule.maxHeight=Validation.number(text,0,4096),back);
        // TimeSpan.parse is used here instead of positive so that 0 can be stored, and 0 displays
        // as unlimited. The cooldown below follows the same rule, with 0 displayed as no delay.
        input(p,m,14,Material.CLOCK,Messages.text("special-menus-total-flight-time")+(rule.flightTime==0?Messages.text("special-menus-unlimited"):TimeSpan.format(rule.flightTime)),Messages.text("special-menus-accumulated-flight-time-before-cooldown-30s-5m-1h-use-0-for-un"),infection,text->rule.flightTime=TimeSpan.parse(text),back);
        input(p,m,16,Material.REPEATER,Messages.text("special-menus-cooldown")+(rule.cooldown==0?Messages.text("special-menus-no-delay"):TimeSpan.format(rule.cooldown)),Messages.text("special-menus-cooldown-after-using-up-the-flight-time-30s-5m-1h-use-0-for-no"),infection,text->rule.cooldown=TimeSpan.parse(text),back);
        // Passes null as the click action, so the book is information only.
        ui.button(m,30,Material.BOOK,Messages.text("special-menus-how-limits-work"),null,Messages.text("special-menus-apply-only-in-limited-mode"),Messages.text("special-menus-the-flight-timer-pauses-on-the-ground"),Messages.text("special-menus-taking-off-again-does-not-refill-flight-time"),Messages.text("special-menus-time-and-cooldown-survive-reconnects-and-restarts"),Messages.text("special-menus-height-is-measured-until-landing"),Messages.text("special-menus-creative-and-other-plugins-flight-stay-unchanged"));
        ui.back(m,()->overview(p,infection,stage)); ui.open(p,m);
    }

    /**
     * Sunlight editor. Besides the shared activation settings it holds the burn time, damage
     * multiplier, protections, minimum sky light and the time-of-day window.
     */
    private void sunlight(Player p, Infection infection, Infection.Stage stage) {
        Infection.Sunlight rule=stage.sunlight; AdminMenus.Menu m=ui.menu(Messages.text("special-menus-vinfectio-sunlight"),()->ui.live(infection,stage)); Runnable back=()->sunlight(p,infection,stage); activation(p,m,infection,rule,back);
        // Fire duration uses TimeSpan.positive, so 0 is rejected.
        input(p,m,10,Material.FLINT_AND_STEEL,Messages.text("special-menus-set-on-fire-for")+TimeSpan.format(rule.fireDuration),Messages.text("special-menus-burn-time-after-ignition-at-least-1s"),infection,text->rule.fireDuration=TimeSpan.positive(text),back);
        // The multiplier range starts at 0, which the prompt describes as no damage.
        input(p,m,12,Material.BLAZE_POWDER,Messages.text("special-menus-damage-multiplier")+rule.damageMultiplier,Messages.text("special-menus-damage-multiplier-for-this-fire-0-20-use-0-for-no-damage"),infection,text->rule.damageMultiplier=Validation.number(text,0,20),back);
        // The helmet and rain protections are plain boolean toggles that save and reopen this
        // screen.
        ui.button(m,14,Material.IRON_HELMET,Messages.text("special-menus-helmet-protection") + ui.on(rule.helmetProtects),c->{rule.helmetProtects=!rule.helmetProtects;ui.save(infection,back);});
        ui.button(m,16,Material.WATER_BUCKET,Messages.text("special-menus-rain-protection") + ui.on(rule.rainProtects),c->{rule.rainProtects=!rule.rainProtects;ui.save(infection,back);});
        // Sky light is an integer from 0 to 15, matching the game's light levels. The prompt notes
        // that 15 is open sky.
        input(p,m,28,Material.SUNFLOWER,Messages.text("special-menus-minimum-sky-light")+rule.minimumSkyLight,Messages.text("special-menus-sky-light-level-0-15-15-means-open-sky"),infection,text->rule.minimumSkyLight=Validation.integer(text,0,15),back);
        // Start and end are integer game ticks in 0..23999 and are validated separately. No order
        // is enforced between them, and the prompt on the end field says start equal to end means
        // all day.
        input(p,m,30,Material.CLOCK,Messages.text("special-menus-period-start")+rule.dayStart,Messages.text("special-menus-period-start-in-game-ticks-0-23999-0-is-sunrise-6000-is-noon"),infection,text->rule.dayStart=Validation.integer(text,0,23999),back);
        input(p,m,32,Material.CLOCK,Messages.text("special-menus-period-end")+rule.dayEnd,Messages.text("special-menus-period-end-0-23999-12000-is-sunset-start-end-means-all-day"),infection,text->rule.dayEnd=Validation.integer(text,0,23999),back);
        ui.back(m,()->overview(p,infection,stage)); ui.open(p,m);
    }

    /**
     * Controls editor. It holds the opposing-WASD toggle, its strength, and a link to the
     * per-action block list.
     */
    private void controls(Player p, Infection infection, Infection.Stage stage) {
        Infection.Controls rule=stage.controls; AdminMenus.Menu m=ui.menu(Messages.text("special-menus-vinfectio-controls"),()->ui.live(infection,stage)); Runnable back=()->controls(p,infection,stage); activation(p,m,infection,rule,back);
        ui.button(m,10,Material.COMPASS,Messages.text("special-menus-opposing-wasd-movement") + ui.on(rule.invertWasd),c->{rule.invertWasd=!rule.invertWasd;ui.save(infection,back);},Messages.text("special-menus-velocity-impulse-against-the-pressed-direction"),Messages.text("special-menus-ground-only-no-position-resets"),Messages.text("special-menus-jumping-and-knockback-are-preserved"));
        // Has no click action and only shows fixed information text.
        ui.button(m,14,Material.SPYGLASS,Messages.text("special-menus-mouse-inversion-is-disabled"),null,Messages.text("special-menus-the-plugin-does-not-rotate-the-camera"),Messages.text("special-menus-old-mouse-settings-are-ignored"));
        // The strength is bounded to 0.1..2, so it cannot be set to zero. Turning the effect off
        // is left to the toggle on slot 10.
        input(p,m,28,Material.FEATHER,Messages.text("special-menus-opposing-movement-strength")+rule.movementScale,Messages.text("special-menus-strength-of-opposing-wasd-impulses-0-1-2"),infection,text->rule.movementScale=Validation.number(text,.1,2),back);
        // The label shows how many actions are currently blocked. The actions screen's back button
        // returns here, not to the overview.
        ui.button(m,30,Material.BARRIER,Messages.text("special-menus-blocked-actions")+rule.blocked.size(),c->actions(p,infection,stage),Messages.text("special-menus-wasd-jumping-sneaking-and-sprinting"),Messages.text("special-menus-attacking-using-dropping-and-items"),Messages.text("special-menus-esc-f3-f5-and-client-menus-are-client-only")); ui.back(m,()->overview(p,infection,stage)); ui.open(p,m);
    }

    /**
     * Per-action toggle grid for the stage's controls.blocked collection.
     */
    private void actions(Player p, Infection infection, Infection.Stage stage) {
        // names[i] labels values[i] by position, so this array must list the labels in the same
        // order as the ControlAction enum constants are declared.
        AdminMenus.Menu m=ui.menu(Messages.text("special-menus-vinfectio-action-restrictions"),()->ui.live(infection,stage)); String[] names={Messages.text("special-menus-w-forward"),Messages.text("special-menus-s-backward"),Messages.text("special-menus-a-left"),Messages.text("special-menus-d-right"),Messages.text("special-menus-jump-space"),Messages.text("special-menus-sneak-shift"),Messages.text("special-menus-sprint-ctrl"),Messages.text("special-menus-attack-break-left-click"),Messages.text("special-menus-use-right-click"),Messages.text("special-menus-drop-q"),Messages.text("special-menus-swap-hands-f"),Messages.text("special-menus-change-slot-1-9-wheel"),Messages.text("special-menus-move-inventory-items")}; Infection.ControlAction[] values=Infection.ControlAction.values();
        // Buttons start at slot 10, so action i sits in slot 10+i. Each click toggles membership:
        // remove returns false when the action was absent, and then it is added. For example, with
        // the first action blocked, a click removes it and the button reopens as lime and allowed.
        // Each button captures its own action a, not the loop index.
        for(int i=0;i<values.length;i++){Infection.ControlAction a=values[i]; boolean blocked=stage.controls.blocked.contains(a); ui.button(m,10+i,blocked?Material.RED_DYE:Material.LIME_DYE,names[i],c->{if(!stage.controls.blocked.remove(a))stage.controls.blocked.add(a);ui.save(infection,()->actions(p,infection,stage));},blocked?Messages.text("special-menus-blocked"):Messages.text("special-menus-allowed"),Messages.text("admin-menus-click-to-toggle"));}
        // Information only. It lists which inputs the server can block and which stay client-side.
        ui.button(m,40,Material.BOOK,Messages.text("special-menus-server-capabilities"),null,Messages.text("special-menus-gameplay-actions-can-be-blocked"),Messages.text("special-menus-opening-the-inventory-with-e-and-using"),Messages.text("special-menus-client-menu-keys-cannot-be-blocked-without-a-mod")); ui.back(m,()->controls(p,infection,stage)); ui.open(p,m);
    }

    /**
     * Vulnerability editor. It sets the extra damage added per level of Smite and of Bane of
     * Arthropods.
     */
    private void vulnerability(Player p, Infection infection, Infection.Stage stage) {
        Infection.Vulnerability rule=stage.vulnerability; AdminMenus.Menu m=ui.menu(Messages.text("special-menus-vinfectio-enchantment-damage"),()->ui.live(infection,stage)); Runnable back=()->vulnerability(p,infection,stage); activation(p,m,infection,rule,back);
        // Both per-level values share the 0..100 range, and 0 disables that enchantment's bonus.
        // The screen shows the value followed by the per-level suffix.
        input(p,m,10,Material.IRON_SWORD,Messages.text("special-menus-smite")+rule.smitePerLevel+Messages.text("special-menus-per-level"),Messages.text("special-menus-extra-damage-per-smite-level-0-100-use-0-to-disable"),infection,text->rule.smitePerLevel=Validation.number(text,0,100),back);
        input(p,m,12,Material.SPIDER_EYE,Messages.text("special-menus-bane-of-arthropods")+rule.arthropodsPerLevel+Messages.text("special-menus-per-level"),Messages.text("special-menus-extra-damage-per-bane-of-arthropods-level-0-100-use-0-to-disab"),infection,text->rule.arthropodsPerLevel=Validation.number(text,0,100),back);
        // Information book on the damage calculation, with no click action.
        ui.button(m,28,Material.BOOK,Messages.text("special-menus-damage-calculation"),null,Messages.text("special-menus-2-health-points-1-heart"),Messages.text("special-menus-with-2-5-and-enchantment-v-12-5-damage"),Messages.text("special-menus-bonus-applies-before-armor-and-resistance"),Messages.text("special-menus-applies-to-melee-and-sweeping-attacks")); ui.back(m,()->overview(p,infection,stage)); ui.open(p,m);
    }

    /**
     * Paged list of the stage's block rules, 45 per page in slots 0 to 44, with the add buttons,
     * the page controls and back on the bottom row.
     */
    private void blocks(Player p, Infection infection, Infection.Stage stage, int requestedPage) {
        // Clamps the requested page to the last existing page. With 46 rules the last page is
        // (46-1)/45 = 1, so a request for 5 shows page 1. With no rules, (0-1)/45 is 0 in integer
        // division and page 0 is used.
        int page=Math.max(0,Math.min(requestedPage,Math.max(0,(stage.blocks.size()-1)/45))); AdminMenus.Menu m=ui.menu(Messages.text("special-menus-vinfectio-block-rules"),()->ui.live(infection,stage));
        // Shows the rules from index page*45 onward and stops at the list's end. With 46 rules,
        // page 1 shows only index 45 in slot 0. The title is the mode word followed by the stored
        // block data string.
        for(int slot=0; slot<45 && page*45+slot<stage.blocks.size(); slot++){Infection.BlockRule rule=stage.blocks.get(page*45+slot); ui.button(m,slot,Material.BRICKS,(rule.mode==Infection.BlockMode.SPAWN?Messages.text("special-menus-create"):Messages.text("special-menus-replace"))+rule.data,c->block(p,infection,stage,rule),ui.on(rule.enabled),Messages.text("special-menus-position")+position(rule),Messages.text("admin-menus-every-136")+TimeSpan.format(rule.interval)+Messages.text("special-menus-chance")+rule.chance+"%",Messages.text("special-menus-restoration")+(rule.lifetime==0?Messages.text("admin-menus-none"):TimeSpan.format(rule.lifetime)),Messages.text("admin-menus-player") + ui.targetLabel(rule));}
        // The creation button adds a BlockRule with its constructor defaults. The replacement
        // button presets REPLACE mode, the UNDER position, radius 0 and ice as the block. Both
        // append to the end of the list and then open the editor for the new rule, not the list.
        ui.button(m,48,Material.EMERALD,Messages.text("special-menus-add-block-creation"),c->{Infection.BlockRule rule=new Infection.BlockRule(); stage.blocks.add(rule); ui.save(infection,()->block(p,infection,stage,rule));},Messages.text("special-menus-a-new-rule-is-disabled-until-configured")); ui.button(m,50,Material.ICE,Messages.text("special-menus-add-temporary-replacement"),c->{Infection.BlockRule rule=new Infection.BlockRule();rule.mode=Infection.BlockMode.REPLACE;rule.position=Infection.BlockPosition.UNDER;rule.radius=0;rule.data="minecraft:ice";stage.blocks.add(rule);ui.save(infection,()->block(p,infection,stage,rule));},Messages.text("special-menus-a-new-rule-is-disabled-until-configured")); ui.pages(m,page,stage.blocks.size(),next->blocks(p,infection,stage,next)); ui.back(m,()->overview(p,infection,stage)); ui.open(p,m);
    }

    /**
     * Only UNDER gets the under-the-player text, and every other position is shown as nearby.
     */
    private static String position(Infection.BlockRule rule) {
        return rule.position==Infection.BlockPosition.UNDER?Messages.text("special-menus-under-the-player"):Messages.text("special-menus-nearby");
    }

    /**
     * Editor for a single block rule. Its back action reopens the same rule object, so edits keep
     * applying to the instance held in stage.blocks.
     */
    private void block(Player p, Infection infection, Infection.Stage stage, Infection.BlockRule rule) {
        // Besides ui.live, the condition also requires the rule to still be in the stage's list.
        // That check fails once the rule has been deleted.
        AdminMenus.Menu m=ui.menu(Messages.text("special-menus-vinfectio-block-rule"),()->ui.live(infection,stage)&&stage.blocks.contains(rule)); Runnable back=()->block(p,infection,stage,rule);
        ui.button(m,0,rule.enabled?Material.LIME_DYE:Material.GRAY_DYE,Messages.text("special-menus-rule") + ui.on(rule.enabled),c->{rule.enabled=!rule.enabled;ui.save(infection,back);});
        // Switching into REPLACE raises a lifetime below 1000 to 10000, so the replacement never
        // stays in a state the restore-after input would reject. For example, a lifetime of 0 from
        // creation mode becomes 10000. Switching back to SPAWN leaves the lifetime unchanged.
        ui.button(m,2,Material.REPEATER,Messages.text("admin-menus-mode")+(rule.mode==Infection.BlockMode.SPAWN?Messages.text("special-menus-creation"):Messages.text("special-menus-temporary-replacement")),c->{rule.mode=rule.mode==Infection.BlockMode.SPAWN?Infection.BlockMode.REPLACE:Infection.BlockMode.SPAWN;if(rule.mode==Infection.BlockMode.REPLACE&&rule.lifetime<1000)rule.lifetime=10000;ui.save(infection,back);},Messages.text("special-menus-creation-air-or-overwrite-when-enabled"),Messages.text("special-menus-replacement-existing-blocks-only"));
        // The position flips between UNDER and NEAR only. Any other value becomes UNDER on the
        // first click.
        ui.button(m,4,Material.COMPASS,Messages.text("special-menus-position")+position(rule),c->{rule.position=rule.position==Infection.BlockPosition.UNDER?Infection.BlockPosition.NEAR:Infection.BlockPosition.UNDER;ui.save(infection,back);},Messages.text("special-menus-under-the-player-layer-below-the-feet"),Messages.text("special-menus-nearby-layer-at-foot-level"),Messages.text("special-menus-radius-sets-the-spread-on-x-z"));
        input(p,m,6,Material.CLOCK,Messages.text("admin-menus-interval")+TimeSpan.format(rule.interval),Messages.text("special-menus-creation-replacement-interval-at-least-1s"),infection,text->rule.interval=TimeSpan.positive(text),back);
        input(p,m,8,Material.GOLD_NUGGET,Messages.text("admin-menus-chance")+rule.chance+"%",Messages.text("special-menus-chance-per-check-0-100"),infection,text->rule.chance=Validation.number(text,0,100),back);
        // Parses the text as block data and stores its canonical string form, as returned by
        // BlockData.getAsString. If parsing throws, the field keeps its old value.
        input(p,m,10,Material.BRICKS,Messages.text("special-menus-block")+rule.data,Messages.text("special-menus-enter-a-block-minecraft-cobweb-minecraft-ice-or-oak-log-axis-y"),infection,text->rule.data=StageExtras.blockData(text).getAsString(),back);
        // The count runs 1..64, the radius below runs 0..8, and the Y offset runs -8..8.
        input(p,m,12,Material.BRICK,Messages.text("special-menus-blocks-per-activation")+rule.count,Messages.text("special-menus-maximum-blocks-per-activation-1-64"),infection,text->rule.count=Validation.integer(text,1,64),back);
        input(p,m,14,Material.COMPASS,Messages.text("admin-menus-radius")+rule.radius,Messages.text("special-menus-x-z-spread-radius-0-8-use-0-for-directly-below-at-the-feet"),infection,text->rule.radius=Validation.integer(text,0,8),back);
        input(p,m,16,Material.LADDER,Messages.text("special-menus-y-offset")+rule.yOffset,Messages.text("special-menus-vertical-offset-from-the-selected-layer-8-8"),infection,text->rule.yOffset=Validation.integer(text,-8,8),back);
        // Rejects any value below 1000 except 0 in creation mode. For example, 0 is accepted for
        // SPAWN, 0 is rejected for REPLACE, 500 is rejected in both modes and 1000 is accepted.
        // The throw happens before the assignment, so the old lifetime is kept.
        input(p,m,28,Material.CLOCK,Messages.text("special-menus-restore-after")+(rule.lifetime==0?Messages.text("special-menus-never"):TimeSpan.format(rule.lifetime)),Messages.text("special-menus-restoration-time-5s-2m-1d-use-0-only-for-permanent-block-creat"),infection,text->{long duration=TimeSpan.parse(text); if(duration<1000&&(duration!=0||rule.mode==Infection.BlockMode.REPLACE))throw new IllegalArgumentException(Messages.text("special-menus-temporary-replacement-requires-at-least-1s-0-is-only-for-creat")); rule.lifetime=duration;},back);
        ui.button(m,30,rule.overwrite?Material.RED_DYE:Material.GRAY_DYE,Messages.text("special-menus-overwrite-existing-blocks") + ui.on(rule.overwrite),c->{rule.overwrite=!rule.overwrite;ui.save(infection,back);},Messages.text("special-menus-creation-mode-only"),Messages.text("special-menus-disabled-fill-air-only"));
        // StageExtras.filter turns the typed text into the stored original-block filter.
        input(p,m,32,Material.HOPPER,Messages.text("special-menus-original-block-filter")+rule.replaceOnly,Messages.text("special-menus-replace-only-this-block-for-example-stone-or-for-any-eligible"),infection,text->rule.replaceOnly=StageExtras.filter(text),back);
        // After removal the list reopens at page 0, because the deleted rule's own screen can no
        // longer pass its condition.
        ui.button(m,34,Material.BARRIER,Messages.text("admin-menus-delete-rule"),c->{stage.blocks.remove(rule);ui.save(infection,()->blocks(p,infection,stage,0));});
        ui.button(m,36,rule.requireSupport?Material.LIME_DYE:Material.GRAY_DYE,Messages.text("special-menus-require-support-below") + ui.on(rule.requireSupport),c->{rule.requireSupport=!rule.requireSupport;ui.save(infection,back);},Messages.text("special-menus-check-the-block-directly-below-the-destination"),Messages.text("special-menus-requires-a-solid-full-upper-face"),Messages.text("special-menus-air-plants-and-fluids-do-not-count"),Messages.text("special-menus-applies-to-creation-and-temporary-replacement"));
        ui.button(m,40,Material.BOOK,Messages.text("special-menus-restoration-and-restrictions"),null,Messages.text("special-menus-curing-restores-temporary-blocks"),Messages.text("special-menus-chests-fluids-and-falling-blocks-are-excluded"),Messages.text("special-menus-block-placement-restrictions-are-respected"),Messages.text("special-menus-solid-blocks-will-not-spawn-inside-an-entity"));
        // The back button returns to the first page of the list, not the page the rule was opened
        // from.
        ui.target(p,m,infection,rule,back); ui.back(m,()->blocks(p,infection,stage,0)); ui.open(p,m);
    }
    /**
     * Adds a button that prompts for text and applies it through setter. It is shared by every
     * typed field above.
     */
    private void input(Player p, AdminMenus.Menu m, int slot, Material icon, String title, String prompt, Infection infection, Consumer<String> setter, Runnable back) {
        // definitionChanged runs only after setter returns normally. A setter that throws on bad
        // input stops the call before the plugin is notified, and what happens to the error is up
        // to ui.ask.
        ui.button(m,slot,icon,title,c->ui.ask(p,m,prompt,text->{setter.accept(text);plugin.definitionChanged(infection);},back));
    }
}
