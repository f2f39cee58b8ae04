/*
 * Lists the diary entry kinds, each with a fixed int code. A static map built once at class load
 * turns codes back into constants.
 */
package com.tordera.diabetesconnect.android.enums;

import java.util.HashMap;
import java.util.Map;

public enum DiaryOrderEnum {
    BLUTZUCKER(0), MAHLZEIT(1), BOLUS(2), KORREKTUR(3), BASAL(4), BLUTDRUCK(5), PULS(6), GEWICHT(7), SPORT(8), MEDIKAMENTE(9), KENNZEICHNUNGEN(10), NOTIZ(11);

    private final int persistValue;
    private static Map<Integer, DiaryOrderEnum> mapIntToTagebuchOrderType = new HashMap<Integer, DiaryOrderEnum>();

    static {
        for (DiaryOrderEnum x : DiaryOrderEnum.values()) {
            mapIntToTagebuchOrderType.put(x.getPersistValue(), x);
        }
    }

    private DiaryOrderEnum(int persistValue) {
        this.persistValue = persistValue;
    }

    public int getPersistValue() {
        return persistValue;
    }

    /**
     * Returns null for a code that has no constant, such as 12 or -1.
     */
    public static DiaryOrderEnum fromInt(int i) {
        return mapIntToTagebuchOrderType.get(i);
    }

    /**
     * Counts the map entries, which is 12 while all codes are distinct; a duplicate code would
     * overwrite an entry and lower the count.
     */
    public static int getMaxCount() {
        return mapIntToTagebuchOrderType.size();
    }
}
