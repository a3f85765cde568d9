/*
 * Exercises the field menu reached from the map: withTheChest gives a new game holding the chest's
 * items, and open goes from the menu, mode 20, to one page, mode 23. The tests use medicine from
 * the item page, try a weapon another member owns, compare two members' magic lists and forge a
 * weapon, checking the messages and what the blueprint, base and material slots take from the
 * stocks and give back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The field menu (mode 20): items, equipment permissions, magic lists and forging. */
public class FieldMenuTest
{
    static Harness withTheChest()
    {
        Harness h = new Harness();
        h.newGame();
        h.openChest();
        return h;
    }

    // opens page 0 status, 1 items, 2 magic or 3 forging of the field menu
    static void open(Harness h, int key)
    {
        h.tap(53);
        assertTrue(h.untilMode(20, 2));
        // With key 0 nothing is pressed, leaving the first page selected.
        if (key != 0) h.tap(key);
        h.tap(53);
        assertTrue(h.untilMode(23, 2));
    }

    @Test
    public void theItemsPageUsesMedicineOnAMember()
    {
        Harness h = withTheChest();
        // 30 of the 120 HP, so the herb has room to work.
        h.member(0).setStat((byte) 11, 30);
        open(h, 54);
        h.taps(54, 3); // weapons, armour, accessories, medicine
        assertEquals(3, h.game().selectedSlot);
        h.tap(53);
        assertTrue(h.untilMode(25, 2));
        h.tap(53);
        // 30 + 50 = 80, and one of the chest's three herbs is spent.
        assertEquals(80, h.member(0).getStat((byte) 11));
        assertEquals(2, h.stock("medicineStock")[0]);
        // The next confirms heal 80 to the full 120 with a second herb; the try after that, at
        // full HP, is refused by canEquip and spends nothing, leaving one.
        h.tap(53);
        h.tap(53);
        h.tap(53);
        assertEquals("不能再用啦！", h.message());
        assertEquals(1, h.stock("medicineStock")[0]);
    }

    @Test
    public void aMemberCannotEquipAnotherMembersWeapon()
    {
        Harness h = withTheChest();
        open(h, 0);
        h.tap(53);
        assertTrue(h.untilMode(24, 2));
        h.taps(56, 2); // 铜剑, then 玄天绫, which is 小蝶's
        // Selection 5 is 玄天绫's place in the weapon list.
        assertEquals(5, h.battle().getSelected());
        h.tap(53);
        assertEquals("不能装备！", h.message());
        // The weapon slot stays at -1, the empty value resetStats gives it, and the list, mode 24,
        // stays open.
        assertEquals(-1, h.member(0).getStat((byte) 13));
        assertEquals(24, h.mode());
    }

    @Test
    public void theMagicPageListsEachMembersOwnMagic()
    {
        Harness h = new Harness();
        h.newGame();
        // Key 9 until the dialog in which 芝澜 joins.
        h.walkUntil(57, h.inState(2), 30); // 芝澜 joins
        h.closeDialog();
        h.frames(5);
        open(h, 56);
        assertEquals(0, h.battle().getSelected()); // 怒吼
        h.tap(54);
        // Key 6 moves to the second member, whose list starts on its own first magic.
        assertEquals(1, h.game().itemIndex);
        assertEquals(6, h.battle().getSelected()); // 水疗术
    }

    @Test
    public void forgingNeedsTheBlueprintTheBaseAndBothMaterials()
    {
        Harness h = withTheChest();
        open(h, 52);
        // Confirming four places down with nothing chosen is refused for lack of a blueprint.
        h.taps(56, 4);
        h.tap(53);
        assertEquals("必须选择锻造符！", h.message());
        h.taps(50, 4);
        h.tap(53); // the blueprint
        h.untilMode(24, 2);
        h.tap(53);
        assertTrue(h.untilMode(23, 2));
        // With the blueprint set, forging is refused next for the missing base.
        h.taps(56, 4);
        h.tap(53);
        assertEquals("未备齐所需的基础装备！", h.message());
        h.taps(50, 3);
        h.tap(53); // the base: 铜剑, after the "none" entry
        h.untilMode(24, 2);
        h.tap(56);
        h.tap(53);
        h.untilMode(23, 2);
        h.tap(56);
        h.tap(53); // the first material: 五曜石
        h.untilMode(24, 2);
        h.tap(53);
        h.untilMode(23, 2);
        h.taps(56, 2);
        h.tap(53);
        // One material is not enough.
        assertEquals("未备齐所需的材料！", h.message());
        h.tap(50);
        h.tap(53); // the second: 龙角, the only material left
        h.untilMode(24, 2);
        h.tap(53);
        h.untilMode(23, 2);
        h.tap(56);
        h.tap(53);
        assertEquals("斩妖剑锻造成功！", h.message());
        // The result goes into weaponStock; the 铜剑 base, both materials and the blueprint are used
        // up.
        assertEquals(1, h.stock("weaponStock")[2]);
        assertEquals(0, h.stock("weaponStock")[0]);
        assertEquals(0, h.stock("materialStock")[0] + h.stock("materialStock")[1] + h.stock("blueprintStock")[0]);
    }

    @Test
    public void theBaseGoesBackToItsOwnStockWhenTakenOffOrWhenTheBlueprintChanges()
    {
        Harness h = withTheChest();
        // A second blueprint, for armour, is stocked so the blueprint can be changed later.
        h.stock("blueprintStock")[5] = 1; // 虎皮甲锻造符, an armour blueprint
        // The armour stock is recorded to show that switching to an armour blueprint gives nothing
        // to it.
        int armour = h.stock("armorStock")[0];
        open(h, 52);
        h.tap(53);
        h.untilMode(24, 2);
        h.tap(53); // 斩妖剑锻造符
        assertTrue(h.untilMode(23, 2));
        h.tap(56);
        h.tap(53);
        h.untilMode(24, 2);
        h.tap(53); // the base list opens on 不装备
        assertTrue(h.untilMode(23, 2));
        // Choosing 不装备 takes nothing out of weaponStock.
        assertEquals(1, h.stock("weaponStock")[0]);
        h.tap(53);
        h.untilMode(24, 2);
        h.tap(56);
        h.tap(53); // 铜剑
        assertTrue(h.untilMode(23, 2));
        // Setting 铜剑 as the base takes it out of weaponStock.
        assertEquals(0, h.stock("weaponStock")[0]);
        h.tap(50);
        h.tap(53);
        h.untilMode(24, 2);
        h.tap(53); // 虎皮甲锻造符, the only blueprint left
        assertTrue(h.untilMode(23, 2));
        // Switching blueprints empties the base slot: 铜剑 returns to weaponStock and armorStock is
        // unchanged.
        assertEquals(1, h.stock("weaponStock")[0]);
        assertEquals(armour, h.stock("armorStock")[0]);
    }
}
