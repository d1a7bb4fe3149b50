package com.ralvevik.client.ui.server

import androidx.compose.runtime.MutableState
import com.ralvevik.client.dto.entities.ProfileItem
import com.ralvevik.client.enums.NetworkType
import com.ralvevik.client.extension.nullIfBlank

/**
 * Each readState helper returns the state's value at the moment of the call, so the copy reflects
 * the form as it stands when buildProfileItem runs.
 */
private fun readState1(state: MutableState<String>): String {
    return state.value
}

private fun readState4(state: MutableState<String>): String {
    return state.value
}

private fun readState7(state: MutableState<String>): String {
    return state.value
}

private fun readState10(state: MutableState<String>): String {
    return state.value
}

private fun readState13(state: MutableState<String>): String {
    return state.value
}

private fun readState16(state: MutableState<String>): String {
    return state.value
}

private fun readState19(state: MutableState<String>): String {
    return state.value
}

private fun readState22(state: MutableState<String>): String {
    return state.value
}

private fun readState25(state: MutableState<String>): String {
    return state.value
}

private fun readState28(state: MutableState<String>): String {
    return state.value
}

private fun readState31(state: MutableState<String>): String {
    return state.value
}

private fun readState34(state: MutableState<String>): String {
    return state.value
}

private fun readState37(state: MutableState<String>): String {
    return state.value
}

private fun readState40(state: MutableState<String>): String {
    return state.value
}

private fun readState43(state: MutableState<String>): String {
    return state.value
}

private fun readState46(state: MutableState<String>): String {
    return state.value
}

private fun readState49(state: MutableState<String>): String {
    return state.value
}

private fun readState52(state: MutableState<String>): String {
    return state.value
}

private fun readState55(state: MutableState<String>): String {
    return state.value
}

private fun readState58(state: MutableState<String>): String {
    return state.value
}

private fun readState61(state: MutableState<String>): String {
    return state.value
}

private fun readState64(state: MutableState<String>): String {
    return state.value
}

private fun readState67(state: MutableState<String>): String {
    return state.value
}

private fun readState70(state: MutableState<String>): String {
    return state.value
}

private fun readState73(state: MutableState<String>): String {
    return state.value
}

private fun readState76(state: MutableState<String>): String {
    return state.value
}

private fun readState79(state: MutableState<String>): String {
    return state.value
}

private fun readState82(state: MutableState<String>): String {
    return state.value
}

private fun readState85(state: MutableState<String>): String {
    return state.value
}

private fun readState88(state: MutableState<String>): String {
    return state.value
}

private fun readState91(state: MutableState<String>): String {
    return state.value
}

private fun readState94(state: MutableState<String>): String {
    return state.value
}

private fun readState97(state: MutableState<String>): String {
    return state.value
}

private fun readState100(state: MutableState<String>): String {
    return state.value
}

private fun readState103(state: MutableState<String>): String {
    return state.value
}

private fun readState106(state: MutableState<String>): String {
    return state.value
}

private fun readState109(state: MutableState<String>): String {
    return state.value
}

/**
 * Supplies the only Boolean field taken from the screen, passed in as state38.
 */
private fun readFlag112(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag113(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readState115(state: MutableState<String>): String {
    return state.value
}

private fun readState118(state: MutableState<String>): String {
    return state.value
}

private fun readState121(state: MutableState<String>): String {
    return state.value
}

private fun readState124(state: MutableState<String>): String {
    return state.value
}

private fun readState127(state: MutableState<String>): String {
    return state.value
}

private fun readState130(state: MutableState<String>): String {
    return state.value
}

private fun readState133(state: MutableState<String>): String {
    return state.value
}

private fun readState136(state: MutableState<String>): String {
    return state.value
}

private fun readState139(state: MutableState<String>): String {
    return state.value
}

private fun readState142(state: MutableState<String>): String {
    return state.value
}

private fun readFlag145(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag146(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag148(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag149(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Copies the item with the screen's values, passed in the item's constructor order;
// fields the screen does not edit keep the item's own values.
private fun buildProfileItem(
    flag1: Boolean,
    flag2: Boolean,
    flag3: Boolean,
    flag4: Boolean,
    flag5: Boolean,
    flag6: Boolean,
    item: ProfileItem,
    state0: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<String>,
    state6: MutableState<String>,
    state7: MutableState<String>,
    state8: MutableState<String>,
    state9: MutableState<String>,
    state10: MutableState<String>,
    state11: MutableState<String>,
    state12: MutableState<String>,
    state13: MutableState<String>,
    state14: MutableState<String>,
    state15: MutableState<String>,
    state16: MutableState<String>,
    state17: MutableState<String>,
    state18: MutableState<String>,
    state19: MutableState<String>,
    state20: MutableState<String>,
    state21: MutableState<String>,
    state22: MutableState<String>,
    state23: MutableState<String>,
    state24: MutableState<String>,
    state25: MutableState<String>,
    state26: MutableState<String>,
    state27: MutableState<String>,
    state28: MutableState<String>,
    state29: MutableState<String>,
    state30: MutableState<String>,
    state31: MutableState<String>,
    state32: MutableState<String>,
    state33: MutableState<String>,
    state34: MutableState<String>,
    state35: MutableState<String>,
    state36: MutableState<String>,
    state37: MutableState<String>,
    state38: MutableState<Boolean>,
    state39: MutableState<String>,
    state40: MutableState<String>,
    state41: MutableState<String>,
    state42: MutableState<String>,
    state43: MutableState<String>,
    state44: MutableState<String>,
    state45: MutableState<String>,
    state46: MutableState<String>,
    state47: MutableState<String>
): ProfileItem {
    // Arguments are positional, so each one must sit at the same index as its field in
    // ProfileItem's constructor, matching its componentN. Adding or removing one shifts every
    // later value onto the wrong field, and neighbours of the same type still compile.
    return item.copy(
            item.component1(),
            item.component2(),
            item.component3(),
            item.component4(),
            readState1(state0),
            item.component6(),
            readState4(state1),
            readState7(state2),
            readState10(state3),
            if (flag1 || flag2) readState13(state4) else if (flag3) readState19(state5) else null,
            if (flag3) readState16(state6) else null,
            if (flag4) readState22(state7) else null,
            readState58(state21),
            readState61(state22),
            readState64(state23),
            readState67(state24),
            readState70(state25),
            readState97(state34).toIntOrNull(),
            readState100(state35).toIntOrNull(),
            readState73(state26),
            readState76(state27),
            readState79(state28),
            readState82(state29),
            readState85(state30),
            readState88(state31),
            readState91(state32).nullIfBlank(),
            readState94(state33).nullIfBlank(),
            readState106(state10),
            readState109(state37),
            readState118(state40),
            readState115(state39),
            readState121(state41),
            readFlag112(state38),
            readState136(state45),
            readState139(state46),
            readState142(state47),
            if (flag5) readState28(state9) else if (readState106(state10) == "reality") readState124(state11) else null,
            readState127(state42),
            readState130(state43),
            readState133(state44),
            if (flag5) readState25(state8) else null,
            if (flag5) readState31(state12) else null,
            if (flag5) readState37(state14) else null,
            if (flag5) readState34(state13) else null,
            if (flag5) readState40(state15).toIntOrNull() else null,
            item.component46(),
            item.component47(),
            item.component48(),
            item.component49(),
            item.component50(),
            item.component51(),
            item.component52(),
            item.component53(),
            item.component54(),
            if (flag6) readState43(state16) else null,
            if (flag6) readState46(state17) else null,
            if (flag6) readState49(state18) else null,
            item.component58(),
            item.component59(),
            item.component60(),
            item.component61(),
            item.component62(),
            item.component63(),
            item.component64(),
            item.component65(),
            item.component66(),
            item.component67(),
            item.component68(),
            item.component69(),
            item.component70(),
            item.component71(),
            item.component72(),
            item.component73(),
            item.component74(),
            item.component75(),
            item.component76(),
            item.component77(),
            item.component78(),
            item.component79(),
            item.component80(),
            item.component81(),
            item.component82(),
            item.component83(),
            item.component84(),
            item.component85(),
            item.component86(),
            item.component87(),
            item.component88(),
            item.component89(),
            if (flag6) readState52(state19) else null,
            if (flag6) readState55(state20) else null,
            item.component92(),
            item.component93(),
            item.component94(),
            item.component95(),
            item.component96(),
            item.component97(),
            if (listOf(NetworkType.WS.type, NetworkType.XHTTP.type).contains(readState58(state21))) {
                // Only reached when state21 holds the WS or XHTTP type string. This is the same
                // value passed as the thirteenth argument, read again here.
                readState103(state36).nullIfBlank()
            } else {
                // Any other network type stores null, so text left in state36 is dropped when the
                // type is not WS or XHTTP.
                null
            }
    )
}
