/*
 * Forty-two read-only maps from String to Integer, one static field each, all filled when the
 * class is first initialized and never changed afterwards. Every builder has the same shape: a
 * HashMap sized from its entry count, a run of put calls, then an unmodifiable wrapper, so the
 * backing map never leaves its method. Nothing here computes a score; callers only read the
 * fields. Weights are plain ints from -32768 up to 14761, and get returns null rather than 0 for
 * an absent key, so the caller supplies the zero.
 */
package com.pelmetia.mobile.search;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The model of the TinySegmenter algorithm used by JapaneseSegmenter: one weight table per
 * feature, keyed by the feature string that JapaneseSegmenter builds (a missing key weighs 0; the
 * bias of -332 is in JapaneseSegmenter). Keys that are not plain ASCII are written as Unicode
 * escapes.
 * <p>
 * The tables are those of TinySegmenter 0.2 (npm package tiny-segmenter 0.2.0, lib/index.js):
 * <pre>
 * TinySegmenter 0.2 -- Super compact Japanese tokenizer in Javascript
 * (c) 2008 Taku Kudo &lt;taku@chasen.org&gt;
 * TinySegmenter is freely distributable under the terms of a new BSD licence.
 * For details, see http://chasen.org/~taku/software/TinySegmenter/LICENCE.txt
 * </pre>
 * Field names map to the original tables: label = UP/BP, char = UW/BW/TW, type = UC/BC/TC,
 * labelNType = UQ/BQ/TQ. Each table is built in its own method to keep the class initializer
 * small.
 */
final class SegmenterWeights {

    /**
     * Private and never called: the class is used only through its static fields, so no instance
     * can exist.
     */
    private SegmenterWeights() {
    }

    /** UP1 (1 entries). */
    static final Map<String, Integer> label1 = label1();
    /** UP2 (2 entries). */
    static final Map<String, Integer> label2 = label2();
    /** UP3 (1 entries). */
    static final Map<String, Integer> label3 = label3();
    /** BP1 (4 entries). */
    static final Map<String, Integer> label12 = label12();
    /** BP2 (2 entries). */
    static final Map<String, Integer> label23 = label23();
    /** UW1 (38 entries). */
    static final Map<String, Integer> char1 = char1();
    /** UW2 (107 entries). */
    static final Map<String, Integer> char2 = char2();
    /** UW3 (217 entries). */
    static final Map<String, Integer> char3 = char3();
    /** UW4 (220 entries). */
    static final Map<String, Integer> char4 = char4();
    /** UW5 (99 entries). */
    static final Map<String, Integer> char5 = char5();
    /** UW6 (53 entries). */
    static final Map<String, Integer> char6 = char6();
    /** BW1 (71 entries). */
    static final Map<String, Integer> char23 = char23();
    /** BW2 (120 entries). */
    static final Map<String, Integer> char34 = char34();
    /** BW3 (114 entries). */
    static final Map<String, Integer> char45 = char45();
    /** TW1 (2 entries). */
    static final Map<String, Integer> char123 = char123();
    /** TW2 (16 entries). */
    static final Map<String, Integer> char234 = char234();
    /** TW3 (11 entries). */
    static final Map<String, Integer> char345 = char345();
    /** TW4 (12 entries). */
    static final Map<String, Integer> char456 = char456();
    /** UC1 (4 entries). */
    static final Map<String, Integer> type1 = type1();
    /** UC2 (6 entries). */
    static final Map<String, Integer> type2 = type2();
    /** UC3 (2 entries). */
    static final Map<String, Integer> type3 = type3();
    /** UC4 (7 entries). */
    static final Map<String, Integer> type4 = type4();
    /** UC5 (5 entries). */
    static final Map<String, Integer> type5 = type5();
    /** UC6 (5 entries). */
    static final Map<String, Integer> type6 = type6();
    /** BC1 (4 entries). */
    static final Map<String, Integer> type23 = type23();
    /** BC2 (17 entries). */
    static final Map<String, Integer> type34 = type34();
    /** BC3 (11 entries). */
    static final Map<String, Integer> type45 = type45();
    /** TC1 (12 entries). */
    static final Map<String, Integer> type123 = type123();
    /** TC2 (6 entries). */
    static final Map<String, Integer> type234 = type234();
    /** TC3 (23 entries). */
    static final Map<String, Integer> type345 = type345();
    /** TC4 (23 entries). */
    static final Map<String, Integer> type456 = type456();
    /** UQ1 (9 entries). */
    static final Map<String, Integer> label1Type1 = label1Type1();
    /** UQ2 (3 entries). */
    static final Map<String, Integer> label2Type2 = label2Type2();
    /** UQ3 (9 entries). */
    static final Map<String, Integer> label3Type3 = label3Type3();
    /** BQ1 (14 entries). */
    static final Map<String, Integer> label2Type23 = label2Type23();
    /** BQ2 (10 entries). */
    static final Map<String, Integer> label2Type34 = label2Type34();
    /** BQ3 (16 entries). */
    static final Map<String, Integer> label3Type23 = label3Type23();
    /** BQ4 (11 entries). */
    static final Map<String, Integer> label3Type34 = label3Type34();
    /** TQ1 (13 entries). */
    static final Map<String, Integer> label2Type123 = label2Type123();
    /** TQ2 (4 entries). */
    static final Map<String, Integer> label2Type234 = label2Type234();
    /** TQ3 (20 entries). */
    static final Map<String, Integer> label3Type123 = label3Type123();
    /** TQ4 (16 entries). */
    static final Map<String, Integer> label3Type234 = label3Type234();

    /**
     * Only the label O carries a weight here (-214); B and U get null from get.
     */
    private static Map<String, Integer> label1() {
        // Capacity rule used by every builder: ceil(entries / 0.75) + 1, which keeps the entries
        // under the default 0.75 load-factor threshold so filling never rehashes. Here 1 entry
        // gives 3, which HashMap rounds up to a 4-slot table with threshold 3.
        Map<String, Integer> m = new HashMap<>(3);
        m.put("O", -214);
        // The wrapper rejects put and remove with UnsupportedOperationException, and m itself goes
        // out of scope on return, so the map is fixed from here on.
        return Collections.unmodifiableMap(m);
    }

    /**
     * B and O are both positive; O at 935 outweighs B at 69 by 866. Two entries give capacity 4, a
     * 4-slot table with threshold 3.
     */
    private static Map<String, Integer> label2() {
        Map<String, Integer> m = new HashMap<>(4);
        m.put("B", 69);
        m.put("O", 935);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Only B appears, at 189; O and U get no weight here.
     */
    private static Map<String, Integer> label3() {
        Map<String, Integer> m = new HashMap<>(3);
        m.put("B", 189);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Four pairs, capacity 7, rounded to an 8-slot table with threshold 6. OO is the only negative
     * pair (-125) and UB the largest (352); UB is also the only key here starting with U, and no
     * key ends in U.
     */
    private static Map<String, Integer> label12() {
        Map<String, Integer> m = new HashMap<>(7);
        m.put("BB", 295);
        m.put("OB", 304);
        m.put("OO", -125);
        m.put("UB", 352);
        return Collections.unmodifiableMap(m);
    }

    /**
     * OO at -1762 is the largest magnitude in any of the five label tables, against 60 for BO.
     */
    private static Map<String, Integer> label23() {
        Map<String, Integer> m = new HashMap<>(4);
        m.put("BO", 60);
        m.put("OO", -1762);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 38 entries give capacity 52, rounded to a 64-slot table whose threshold of 48 leaves room
     * for all. Weights stay between -941 and 871, the narrowest spread of the one-character char
     * tables.
     */
    private static Map<String, Integer> char1() {
        Map<String, Integer> m = new HashMap<>(52);
        m.put(",", 156);
        // Repeats the 156 of "," just above, so the ASCII comma and this escaped key score alike.
        m.put("\u3001", 156);
        m.put("\u300C", -463);
        m.put("\u3042", -941);
        m.put("\u3046", -127);
        m.put("\u304C", -553);
        m.put("\u304D", 121);
        m.put("\u3053", 505);
        m.put("\u3067", -201);
        m.put("\u3068", -547);
        m.put("\u3069", -123);
        m.put("\u306B", -789);
        m.put("\u306E", -185);
        m.put("\u306F", -847);
        m.put("\u3082", -466);
        m.put("\u3084", -470);
        m.put("\u3088", 182);
        m.put("\u3089", -292);
        m.put("\u308A", 208);
        m.put("\u308C", 169);
        m.put("\u3092", -446);
        m.put("\u3093", -137);
        m.put("\u30FB", -135);
        m.put("\u4E3B", -402);
        m.put("\u4EAC", -268);
        m.put("\u533A", -912);
        m.put("\u5348", 871);
        m.put("\u56FD", -460);
        m.put("\u5927", 561);
        m.put("\u59D4", 729);
        m.put("\u5E02", -411);
        m.put("\u65E5", -141);
        m.put("\u7406", 361);
        m.put("\u751F", -408);
        m.put("\u770C", -386);
        m.put("\u90FD", -718);
        m.put("\uFF62", -463);
        m.put("\uFF65", -135);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> char2() {
        Map<String, Integer> m = new HashMap<>(144);
        m.put(",", -829);
        m.put("\u3001", -829);
        m.put("\u3007", 892);
        m.put("\u300C", -645);
        m.put("\u300D", 3145);
        m.put("\u3042", -538);
        m.put("\u3044", 505);
        m.put("\u3046", 134);
        m.put("\u304A", -502);
        m.put("\u304B", 1454);
        m.put("\u304C", -856);
        m.put("\u304F", -412);
        m.put("\u3053", 1141);
        m.put("\u3055", 878);
        m.put("\u3056", 540);
        m.put("\u3057", 1529);
        m.put("\u3059", -675);
        m.put("\u305B", 300);
        m.put("\u305D", -1011);
        m.put("\u305F", 188);
        m.put("\u3060", 1837);
        m.put("\u3064", -949);
        m.put("\u3066", -291);
        m.put("\u3067", -268);
        m.put("\u3068", -981);
        m.put("\u3069", 1273);
        m.put("\u306A", 1063);
        m.put("\u306B", -1764);
        m.put("\u306E", 130);
        m.put("\u306F", -409);
        m.put("\u3072", -1273);
        m.put("\u3079", 1261);
        m.put("\u307E", 600);
        m.put("\u3082", -1263);
        m.put("\u3084", -402);
        m.put("\u3088", 1639);
        m.put("\u308A", -579);
        m.put("\u308B", -694);
        m.put("\u308C", 571);
        m.put("\u3092", -2516);
        m.put("\u3093", 2095);
        m.put("\u30A2", -587);
        m.put("\u30AB", 306);
        m.put("\u30AD", 568);
        m.put("\u30C3", 831);
        m.put("\u4E09", -758);
        m.put("\u4E0D", -2150);
        m.put("\u4E16", -302);
        m.put("\u4E2D", -968);
        m.put("\u4E3B", -861);
        m.put("\u4E8B", 492);
        m.put("\u4EBA", -123);
        m.put("\u4F1A", 978);
        m.put("\u4FDD", 362);
        m.put("\u5165", 548);
        m.put("\u521D", -3025);
        m.put("\u526F", -1566);
        m.put("\u5317", -3414);
        m.put("\u533A", -422);
        m.put("\u5927", -1769);
        m.put("\u5929", -865);
        m.put("\u592A", -483);
        m.put("\u5B50", -1519);
        m.put("\u5B66", 760);
        m.put("\u5B9F", 1023);
        m.put("\u5C0F", -2009);
        m.put("\u5E02", -813);
        m.put("\u5E74", -1060);
        m.put("\u5F37", 1067);
        m.put("\u624B", -1519);
        m.put("\u63FA", -1033);
        m.put("\u653F", 1522);
        m.put("\u6587", -1355);
        m.put("\u65B0", -1682);
        m.put("\u65E5", -1815);
        m.put("\u660E", -1462);
        m.put("\u6700", -630);
        m.put("\u671D", -1843);
        m.put("\u672C", -1650);
        m.put("\u6771", -931);
        m.put("\u679C", -665);
        m.put("\u6B21", -2378);
        m.put("\u6C11", -180);
        m.put("\u6C17", -1740);
        m.put("\u7406", 752);
        m.put("\u767A", 529);
        m.put("\u76EE", -1584);
        m.put("\u76F8", -242);
        m.put("\u770C", -1165);
        m.put("\u7ACB", -763);
        m.put("\u7B2C", 810);
        m.put("\u7C73", 509);
        m.put("\u81EA", -1353);
        m.put("\u884C", 838);
        m.put("\u897F", -744);
        m.put("\u898B", -3874);
        m.put("\u8ABF", 1010);
        m.put("\u8B70", 1198);
        m.put("\u8FBC", 3041);
        m.put("\u958B", 1758);
        m.put("\u9593", -1257);
        m.put("\uFF62", -645);
        m.put("\uFF63", 3145);
        m.put("\uFF6F", 831);
        m.put("\uFF71", -587);
        m.put("\uFF76", 306);
        m.put("\uFF77", 568);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> char3() {
        Map<String, Integer> m = new HashMap<>(291);
        m.put("1", -800);
        m.put(",", 4889);
        m.put("\u2212", -1723);
        m.put("\u3001", 4889);
        m.put("\u3005", -2311);
        m.put("\u3007", 5827);
        m.put("\u300D", 2670);
        m.put("\u3013", -3573);
        m.put("\u3042", -2696);
        m.put("\u3044", 1006);
        m.put("\u3046", 2342);
        m.put("\u3048", 1983);
        m.put("\u304A", -4864);
        m.put("\u304B", -1163);
        m.put("\u304C", 3271);
        m.put("\u304F", 1004);
        m.put("\u3051", 388);
        m.put("\u3052", 401);
        m.put("\u3053", -3552);
        m.put("\u3054", -3116);
        m.put("\u3055", -1058);
        m.put("\u3057", -395);
        m.put("\u3059", 584);
        m.put("\u305B", 3685);
        m.put("\u305D", -5228);
        m.put("\u305F", 842);
        m.put("\u3061", -521);
        m.put("\u3063", -1444);
        m.put("\u3064", -1081);
        m.put("\u3066", 6167);
        m.put("\u3067", 2318);
        m.put("\u3068", 1691);
        m.put("\u3069", -899);
        m.put("\u306A", -2788);
        m.put("\u306B", 2745);
        m.put("\u306E", 4056);
        m.put("\u306F", 4555);
        m.put("\u3072", -2171);
        m.put("\u3075", -1798);
        m.put("\u3078", 1199);
        m.put("\u307B", -5516);
        m.put("\u307E", -4384);
        m.put("\u307F", -120);
        m.put("\u3081", 1205);
        m.put("\u3082", 2323);
        m.put("\u3084", -788);
        m.put("\u3088", -202);
        m.put("\u3089", 727);
        m.put("\u308A", 649);
        m.put("\u308B", 5905);
        m.put("\u308C", 2773);
        m.put("\u308F", -1207);
        m.put("\u3092", 6620);
        m.put("\u3093", -518);
        m.put("\u30A2", 551);
        m.put("\u30B0", 1319);
        m.put("\u30B9", 874);
        m.put("\u30C3", -1350);
        m.put("\u30C8", 521);
        m.put("\u30E0", 1109);
        m.put("\u30EB", 1591);
        m.put("\u30ED", 2201);
        m.put("\u30F3", 278);
        m.put("\u30FB", -3794);
        m.put("\u4E00", -1619);
        m.put("\u4E0B", -1759);
        m.put("\u4E16", -2087);
        m.put("\u4E21", 3815);
        m.put("\u4E2D", 653);
        m.put("\u4E3B", -758);
        m.put("\u4E88", -1193);
        m.put("\u4E8C", 974);
        m.put("\u4EBA", 2742);
        m.put("\u4ECA", 792);
        m.put("\u4ED6", 1889);
        m.put("\u4EE5", -1368);
        m.put("\u4F4E", 811);
        m.put("\u4F55", 4265);
        m.put("\u4F5C", -361);
        m.put("\u4FDD", -2439);
        m.put("\u5143", 4858);
        m.put("\u515A", 3593);
        m.put("\u5168", 1574);
        m.put("\u516C", -3030);
        m.put("\u516D", 755);
        m.put("\u5171", -1880);
        m.put("\u5186", 5807);
        m.put("\u518D", 3095);
        m.put("\u5206", 457);
        m.put("\u521D", 2475);
        m.put("\u5225", 1129);
        m.put("\u524D", 2286);
        m.put("\u526F", 4437);
        m.put("\u529B", 365);
        m.put("\u52D5", -949);
        m.put("\u52D9", -1872);
        m.put("\u5316", 1327);
        m.put("\u5317", -1038);
        m.put("\u533A", 4646);
        m.put("\u5343", -2309);
        m.put("\u5348", -783);
        m.put("\u5354", -1006);
        m.put("\u53E3", 483);
        m.put("\u53F3", 1233);
        m.put("\u5404", 3588);
        m.put("\u5408", -241);
        m.put("\u540C", 3906);
        m.put("\u548C", -837);
        m.put("\u54E1", 4513);
        m.put("\u56FD", 642);
        m.put("\u578B", 1389);
        m.put("\u5834", 1219);
        m.put("\u5916", -241);
        m.put("\u59BB", 2016);
        m.put("\u5B66", -1356);
        m.put("\u5B89", -423);
        m.put("\u5B9F", -1008);
        m.put("\u5BB6", 1078);
        m.put("\u5C0F", -513);
        m.put("\u5C11", -3102);
        m.put("\u5DDE", 1155);
        m.put("\u5E02", 3197);
        m.put("\u5E73", -1804);
        m.put("\u5E74", 2416);
        m.put("\u5E83", -1030);
        m.put("\u5E9C", 1605);
        m.put("\u5EA6", 1452);
        m.put("\u5EFA", -2352);
        m.put("\u5F53", -3885);
        m.put("\u5F97", 1905);
        m.put("\u601D", -1291);
        m.put("\u6027", 1822);
        m.put("\u6238", -488);
        m.put("\u6307", -3973);
        m.put("\u653F", -2013);
        m.put("\u6559", -1479);
        m.put("\u6570", 3222);
        m.put("\u6587", -1489);
        m.put("\u65B0", 1764);
        m.put("\u65E5", 2099);
        m.put("\u65E7", 5792);
        m.put("\u6628", -661);
        m.put("\u6642", -1248);
        m.put("\u66DC", -951);
        m.put("\u6700", -937);
        m.put("\u6708", 4125);
        m.put("\u671F", 360);
        m.put("\u674E", 3094);
        m.put("\u6751", 364);
        m.put("\u6771", -805);
        m.put("\u6838", 5156);
        m.put("\u68EE", 2438);
        m.put("\u696D", 484);
        m.put("\u6C0F", 2613);
        m.put("\u6C11", -1694);
        m.put("\u6C7A", -1073);
        m.put("\u6CD5", 1868);
        m.put("\u6D77", -495);
        m.put("\u7121", 979);
        m.put("\u7269", 461);
        m.put("\u7279", -3850);
        m.put("\u751F", -273);
        m.put("\u7528", 914);
        m.put("\u753A", 1215);
        m.put("\u7684", 7313);
        m.put("\u76F4", -1835);
        m.put("\u7701", 792);
        m.put("\u770C", 6293);
        m.put("\u77E5", -1528);
        m.put("\u79C1", 4231);
        m.put("\u7A0E", 401);
        m.put("\u7ACB", -960);
        m.put("\u7B2C", 1201);
        m.put("\u7C73", 7767);
        m.put("\u7CFB", 3066);
        m.put("\u7D04", 3663);
        m.put("\u7D1A", 1384);
        m.put("\u7D71", -4229);
        m.put("\u7DCF", 1163);
        m.put("\u7DDA", 1255);
        m.put("\u8005", 6457);
        m.put("\u80FD", 725);
        m.put("\u81EA", -2869);
        m.put("\u82F1", 785);
        m.put("\u898B", 1044);
        m.put("\u8ABF", -562);
        m.put("\u8CA1", -733);
        m.put("\u8CBB", 1777);
        m.put("\u8ECA", 1835);
        m.put("\u8ECD", 1375);
        m.put("\u8FBC", -1504);
        m.put("\u901A", -1136);
        m.put("\u9078", -681);
        m.put("\u90CE", 1026);
        m.put("\u90E1", 4404);
        m.put("\u90E8", 1200);
        m.put("\u91D1", 2163);
        m.put("\u9577", 421);
        m.put("\u958B", -1432);
        m.put("\u9593", 1302);
        m.put("\u95A2", -1282);
        m.put("\u96E8", 2009);
        m.put("\u96FB", -1045);
        m.put("\u975E", 2066);
        m.put("\u99C5", 1620);
        m.put("\uFF11", -800);
        m.put("\uFF63", 2670);
        m.put("\uFF65", -3794);
        m.put("\uFF6F", -1350);
        m.put("\uFF71", 551);
        m.put("\uFF78\uFF9E", 1319);
        m.put("\uFF7D", 874);
        m.put("\uFF84", 521);
        m.put("\uFF91", 1109);
        m.put("\uFF99", 1591);
        m.put("\uFF9B", 2201);
        m.put("\uFF9D", 278);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> char4() {
        Map<String, Integer> m = new HashMap<>(295);
        m.put(",", 3930);
        m.put(".", 3508);
        m.put("\u2015", -4841);
        m.put("\u3001", 3930);
        m.put("\u3002", 3508);
        m.put("\u3007", 4999);
        m.put("\u300C", 1895);
        m.put("\u300D", 3798);
        m.put("\u3013", -5156);
        m.put("\u3042", 4752);
        m.put("\u3044", -3435);
        m.put("\u3046", -640);
        m.put("\u3048", -2514);
        m.put("\u304A", 2405);
        m.put("\u304B", 530);
        m.put("\u304C", 6006);
        m.put("\u304D", -4482);
        m.put("\u304E", -3821);
        m.put("\u304F", -3788);
        m.put("\u3051", -4376);
        m.put("\u3052", -4734);
        m.put("\u3053", 2255);
        m.put("\u3054", 1979);
        m.put("\u3055", 2864);
        m.put("\u3057", -843);
        m.put("\u3058", -2506);
        m.put("\u3059", -731);
        m.put("\u305A", 1251);
        m.put("\u305B", 181);
        m.put("\u305D", 4091);
        m.put("\u305F", 5034);
        m.put("\u3060", 5408);
        m.put("\u3061", -3654);
        m.put("\u3063", -5882);
        m.put("\u3064", -1659);
        m.put("\u3066", 3994);
        m.put("\u3067", 7410);
        m.put("\u3068", 4547);
        m.put("\u306A", 5433);
        m.put("\u306B", 6499);
        m.put("\u306C", 1853);
        m.put("\u306D", 1413);
        m.put("\u306E", 7396);
        m.put("\u306F", 8578);
        m.put("\u3070", 1940);
        m.put("\u3072", 4249);
        m.put("\u3073", -4134);
        m.put("\u3075", 1345);
        m.put("\u3078", 6665);
        m.put("\u3079", -744);
        m.put("\u307B", 1464);
        m.put("\u307E", 1051);
        m.put("\u307F", -2082);
        m.put("\u3080", -882);
        m.put("\u3081", -5046);
        m.put("\u3082", 4169);
        m.put("\u3083", -2666);
        m.put("\u3084", 2795);
        m.put("\u3087", -1544);
        m.put("\u3088", 3351);
        m.put("\u3089", -2922);
        m.put("\u308A", -9726);
        m.put("\u308B", -14896);
        m.put("\u308C", -2613);
        m.put("\u308D", -4570);
        m.put("\u308F", -1783);
        m.put("\u3092", 13150);
        m.put("\u3093", -2352);
        m.put("\u30AB", 2145);
        m.put("\u30B3", 1789);
        m.put("\u30BB", 1287);
        m.put("\u30C3", -724);
        m.put("\u30C8", -403);
        m.put("\u30E1", -1635);
        m.put("\u30E9", -881);
        m.put("\u30EA", -541);
        m.put("\u30EB", -856);
        m.put("\u30F3", -3637);
        m.put("\u30FB", -4371);
        m.put("\u30FC", -11870);
        m.put("\u4E00", -2069);
        m.put("\u4E2D", 2210);
        m.put("\u4E88", 782);
        m.put("\u4E8B", -190);
        m.put("\u4E95", -1768);
        m.put("\u4EBA", 1036);
        m.put("\u4EE5", 544);
        m.put("\u4F1A", 950);
        m.put("\u4F53", -1286);
        m.put("\u4F5C", 530);
        m.put("\u5074", 4292);
        m.put("\u5148", 601);
        m.put("\u515A", -2006);
        m.put("\u5171", -1212);
        m.put("\u5185", 584);
        m.put("\u5186", 788);
        m.put("\u521D", 1347);
        m.put("\u524D", 1623);
        m.put("\u526F", 3879);
        m.put("\u529B", -302);
        m.put("\u52D5", -740);
        m.put("\u52D9", -2715);
        m.put("\u5316", 776);
        m.put("\u533A", 4517);
        m.put("\u5354", 1013);
        m.put("\u53C2", 1555);
        m.put("\u5408", -1834);
        m.put("\u548C", -681);
        m.put("\u54E1", -910);
        m.put("\u5668", -851);
        m.put("\u56DE", 1500);
        m.put("\u56FD", -619);
        m.put("\u5712", -1200);
        m.put("\u5730", 866);
        m.put("\u5834", -1410);
        m.put("\u5841", -2094);
        m.put("\u58EB", -1413);
        m.put("\u591A", 1067);
        m.put("\u5927", 571);
        m.put("\u5B50", -4802);
        m.put("\u5B66", -1397);
        m.put("\u5B9A", -1057);
        m.put("\u5BFA", -809);
        m.put("\u5C0F", 1910);
        m.put("\u5C4B", -1328);
        m.put("\u5C71", -1500);
        m.put("\u5CF6", -2056);
        m.put("\u5DDD", -2667);
        m.put("\u5E02", 2771);
        m.put("\u5E74", 374);
        m.put("\u5E81", -4556);
        m.put("\u5F8C", 456);
        m.put("\u6027", 553);
        m.put("\u611F", 916);
        m.put("\u6240", -1566);
        m.put("\u652F", 856);
        m.put("\u6539", 787);
        m.put("\u653F", 2182);
        m.put("\u6559", 704);
        m.put("\u6587", 522);
        m.put("\u65B9", -856);
        m.put("\u65E5", 1798);
        m.put("\u6642", 1829);
        m.put("\u6700", 845);
        m.put("\u6708", -9066);
        m.put("\u6728", -485);
        m.put("\u6765", -442);
        m.put("\u6821", -360);
        m.put("\u696D", -1043);
        m.put("\u6C0F", 5388);
        m.put("\u6C11", -2716);
        m.put("\u6C17", -910);
        m.put("\u6CA2", -939);
        m.put("\u6E08", -543);
        m.put("\u7269", -735);
        m.put("\u7387", 672);
        m.put("\u7403", -1267);
        m.put("\u751F", -1286);
        m.put("\u7523", -1101);
        m.put("\u7530", -2900);
        m.put("\u753A", 1826);
        m.put("\u7684", 2586);
        m.put("\u76EE", 922);
        m.put("\u7701", -3485);
        m.put("\u770C", 2997);
        m.put("\u7A7A", -867);
        m.put("\u7ACB", -2112);
        m.put("\u7B2C", 788);
        m.put("\u7C73", 2937);
        m.put("\u7CFB", 786);
        m.put("\u7D04", 2171);
        m.put("\u7D4C", 1146);
        m.put("\u7D71", -1169);
        m.put("\u7DCF", 940);
        m.put("\u7DDA", -994);
        m.put("\u7F72", 749);
        m.put("\u8005", 2145);
        m.put("\u80FD", -730);
        m.put("\u822C", -852);
        m.put("\u884C", -792);
        m.put("\u898F", 792);
        m.put("\u8B66", -1184);
        m.put("\u8B70", -244);
        m.put("\u8C37", -1000);
        m.put("\u8CDE", 730);
        m.put("\u8ECA", -1481);
        m.put("\u8ECD", 1158);
        m.put("\u8F2A", -1433);
        m.put("\u8FBC", -3370);
        m.put("\u8FD1", 929);
        m.put("\u9053", -1291);
        m.put("\u9078", 2596);
        m.put("\u90CE", -4866);
        m.put("\u90FD", 1192);
        m.put("\u91CE", -1100);
        m.put("\u9280", -2213);
        m.put("\u9577", 357);
        m.put("\u9593", -2344);
        m.put("\u9662", -2297);
        m.put("\u969B", -2604);
        m.put("\u96FB", -878);
        m.put("\u9818", -1659);
        m.put("\u984C", -792);
        m.put("\u9928", -1984);
        m.put("\u9996", 1749);
        m.put("\u9AD8", 2120);
        m.put("\uFF62", 1895);
        m.put("\uFF63", 3798);
        m.put("\uFF65", -4371);
        m.put("\uFF6F", -724);
        m.put("\uFF70", -11870);
        m.put("\uFF76", 2145);
        m.put("\uFF7A", 1789);
        m.put("\uFF7E", 1287);
        m.put("\uFF84", -403);
        m.put("\uFF92", -1635);
        m.put("\uFF97", -881);
        m.put("\uFF98", -541);
        m.put("\uFF99", -856);
        m.put("\uFF9D", -3637);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 99 entries give capacity 133, which exact division leaves at 132 + 1; that becomes a
     * 256-slot table with threshold 192.
     */
    private static Map<String, Integer> char5() {
        Map<String, Integer> m = new HashMap<>(133);
        m.put("1", -514);
        m.put(",", 465);
        m.put(".", -299);
        m.put("E2", -32768);
        m.put("]", -2762);
        m.put("\u3001", 465);
        m.put("\u3002", -299);
        m.put("\u300C", 363);
        m.put("\u3042", 1655);
        m.put("\u3044", 331);
        m.put("\u3046", -503);
        m.put("\u3048", 1199);
        m.put("\u304A", 527);
        m.put("\u304B", 647);
        m.put("\u304C", -421);
        m.put("\u304D", 1624);
        m.put("\u304E", 1971);
        m.put("\u304F", 312);
        m.put("\u3052", -983);
        m.put("\u3055", -1537);
        m.put("\u3057", -1371);
        m.put("\u3059", -852);
        m.put("\u3060", -1186);
        m.put("\u3061", 1093);
        m.put("\u3063", 52);
        m.put("\u3064", 921);
        m.put("\u3066", -18);
        m.put("\u3067", -850);
        m.put("\u3068", -127);
        m.put("\u3069", 1682);
        m.put("\u306A", -787);
        m.put("\u306B", -1224);
        m.put("\u306E", -635);
        m.put("\u306F", -578);
        m.put("\u3079", 1001);
        m.put("\u307F", 502);
        m.put("\u3081", 865);
        m.put("\u3083", 3350);
        m.put("\u3087", 854);
        m.put("\u308A", -208);
        m.put("\u308B", 429);
        m.put("\u308C", 504);
        m.put("\u308F", 419);
        m.put("\u3092", -1264);
        m.put("\u3093", 327);
        m.put("\u30A4", 241);
        m.put("\u30EB", 451);
        m.put("\u30F3", -343);
        m.put("\u4E2D", -871);
        m.put("\u4EAC", 722);
        m.put("\u4F1A", -1153);
        m.put("\u515A", -654);
        m.put("\u52D9", 3519);
        m.put("\u533A", -901);
        m.put("\u544A", 848);
        m.put("\u54E1", 2104);
        m.put("\u5927", -1296);
        m.put("\u5B66", -548);
        m.put("\u5B9A", 1785);
        m.put("\u5D50", -1304);
        m.put("\u5E02", -2991);
        m.put("\u5E2D", 921);
        m.put("\u5E74", 1763);
        m.put("\u601D", 872);
        m.put("\u6240", -814);
        m.put("\u6319", 1618);
        m.put("\u65B0", -1682);
        m.put("\u65E5", 218);
        m.put("\u6708", -4353);
        m.put("\u67FB", 932);
        m.put("\u683C", 1356);
        m.put("\u6A5F", -1508);
        m.put("\u6C0F", -1347);
        m.put("\u7530", 240);
        m.put("\u753A", -3912);
        m.put("\u7684", -3149);
        m.put("\u76F8", 1319);
        m.put("\u7701", -1052);
        m.put("\u770C", -4003);
        m.put("\u7814", -997);
        m.put("\u793E", -278);
        m.put("\u7A7A", -813);
        m.put("\u7D71", 1955);
        m.put("\u8005", -2233);
        m.put("\u8868", 663);
        m.put("\u8A9E", -1073);
        m.put("\u8B70", 1219);
        m.put("\u9078", -1018);
        m.put("\u90CE", -368);
        m.put("\u9577", 786);
        m.put("\u9593", 1191);
        m.put("\u984C", 2368);
        m.put("\u9928", -689);
        m.put("\uFF11", -514);
        m.put("\uFF25\uFF12", -32768);
        m.put("\uFF62", 363);
        m.put("\uFF72", 241);
        m.put("\uFF99", 451);
        m.put("\uFF9D", -343);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> char6() {
        Map<String, Integer> m = new HashMap<>(72);
        m.put("1", -270);
        m.put(",", 227);
        m.put(".", 808);
        m.put("E1", 306);
        m.put("\u3001", 227);
        m.put("\u3002", 808);
        m.put("\u3042", -307);
        m.put("\u3046", 189);
        m.put("\u304B", 241);
        m.put("\u304C", -73);
        m.put("\u304F", -121);
        m.put("\u3053", -200);
        m.put("\u3058", 1782);
        m.put("\u3059", 383);
        m.put("\u305F", -428);
        m.put("\u3063", 573);
        m.put("\u3066", -1014);
        m.put("\u3067", 101);
        m.put("\u3068", -105);
        m.put("\u306A", -253);
        m.put("\u306B", -149);
        m.put("\u306E", -417);
        m.put("\u306F", -236);
        m.put("\u3082", -206);
        m.put("\u308A", 187);
        m.put("\u308B", -135);
        m.put("\u3092", 195);
        m.put("\u30EB", -673);
        m.put("\u30F3", -496);
        m.put("\u4E00", -277);
        m.put("\u4E2D", 201);
        m.put("\u4EF6", -800);
        m.put("\u4F1A", 624);
        m.put("\u524D", 302);
        m.put("\u533A", 1792);
        m.put("\u54E1", -1212);
        m.put("\u59D4", 798);
        m.put("\u5B66", -960);
        m.put("\u5E02", 887);
        m.put("\u5E83", -695);
        m.put("\u5F8C", 535);
        m.put("\u696D", -697);
        m.put("\u76F8", 753);
        m.put("\u793E", -507);
        m.put("\u798F", 974);
        m.put("\u7A7A", -822);
        m.put("\u8005", 1811);
        m.put("\u9023", 463);
        m.put("\u90CE", 1082);
        m.put("\uFF11", -270);
        m.put("\uFF25\uFF11", 306);
        m.put("\uFF99", -673);
        m.put("\uFF9D", -496);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> char23() {
        Map<String, Integer> m = new HashMap<>(96);
        m.put(",\u3068", 660);
        m.put(",\u540C", 727);
        m.put("B1\u3042", 1404);
        m.put("B1\u540C", 542);
        m.put("\u3001\u3068", 660);
        m.put("\u3001\u540C", 727);
        m.put("\u300D\u3068", 1682);
        m.put("\u3042\u3063", 1505);
        m.put("\u3044\u3046", 1743);
        m.put("\u3044\u3063", -2055);
        m.put("\u3044\u308B", 672);
        m.put("\u3046\u3057", -4817);
        m.put("\u3046\u3093", 665);
        m.put("\u304B\u3089", 3472);
        m.put("\u304C\u3089", 600);
        m.put("\u3053\u3046", -790);
        m.put("\u3053\u3068", 2083);
        m.put("\u3053\u3093", -1262);
        m.put("\u3055\u3089", -4143);
        m.put("\u3055\u3093", 4573);
        m.put("\u3057\u305F", 2641);
        m.put("\u3057\u3066", 1104);
        m.put("\u3059\u3067", -3399);
        m.put("\u305D\u3053", 1977);
        m.put("\u305D\u308C", -871);
        m.put("\u305F\u3061", 1122);
        m.put("\u305F\u3081", 601);
        m.put("\u3063\u305F", 3463);
        m.put("\u3064\u3044", -802);
        m.put("\u3066\u3044", 805);
        m.put("\u3066\u304D", 1249);
        m.put("\u3067\u304D", 1127);
        m.put("\u3067\u3059", 3445);
        m.put("\u3067\u306F", 844);
        m.put("\u3068\u3044", -4915);
        m.put("\u3068\u307F", 1922);
        m.put("\u3069\u3053", 3887);
        m.put("\u306A\u3044", 5713);
        m.put("\u306A\u3063", 3015);
        m.put("\u306A\u3069", 7379);
        m.put("\u306A\u3093", -1113);
        m.put("\u306B\u3057", 2468);
        m.put("\u306B\u306F", 1498);
        m.put("\u306B\u3082", 1671);
        m.put("\u306B\u5BFE", -912);
        m.put("\u306E\u4E00", -501);
        m.put("\u306E\u4E2D", 741);
        m.put("\u307E\u305B", 2448);
        m.put("\u307E\u3067", 1711);
        m.put("\u307E\u307E", 2600);
        m.put("\u307E\u308B", -2155);
        m.put("\u3084\u3080", -1947);
        m.put("\u3088\u3063", -2565);
        m.put("\u308C\u305F", 2369);
        m.put("\u308C\u3067", -913);
        m.put("\u3092\u3057", 1860);
        m.put("\u3092\u898B", 731);
        m.put("\u4EA1\u304F", -1886);
        m.put("\u4EAC\u90FD", 2558);
        m.put("\u53D6\u308A", -2784);
        m.put("\u5927\u304D", -2604);
        m.put("\u5927\u962A", 1497);
        m.put("\u5E73\u65B9", -2314);
        m.put("\u5F15\u304D", -1336);
        m.put("\u65E5\u672C", -195);
        m.put("\u672C\u5F53", -2423);
        m.put("\u6BCE\u65E5", -2113);
        m.put("\u76EE\u6307", -724);
        m.put("\uFF22\uFF11\u3042", 1404);
        m.put("\uFF22\uFF11\u540C", 542);
        m.put("\uFF63\u3068", 1682);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> char34() {
        Map<String, Integer> m = new HashMap<>(161);
        m.put("11", -669);
        m.put("..", -11822);
        m.put("\u2015\u2015", -5730);
        m.put("\u2212\u2212", -13175);
        m.put("\u3044\u3046", -1609);
        m.put("\u3046\u304B", 2490);
        m.put("\u304B\u3057", -1350);
        m.put("\u304B\u3082", -602);
        m.put("\u304B\u3089", -7194);
        m.put("\u304B\u308C", 4612);
        m.put("\u304C\u3044", 853);
        m.put("\u304C\u3089", -3198);
        m.put("\u304D\u305F", 1941);
        m.put("\u304F\u306A", -1597);
        m.put("\u3053\u3068", -8392);
        m.put("\u3053\u306E", -4193);
        m.put("\u3055\u305B", 4533);
        m.put("\u3055\u308C", 13168);
        m.put("\u3055\u3093", -3977);
        m.put("\u3057\u3044", -1819);
        m.put("\u3057\u304B", -545);
        m.put("\u3057\u305F", 5078);
        m.put("\u3057\u3066", 972);
        m.put("\u3057\u306A", 939);
        m.put("\u305D\u306E", -3744);
        m.put("\u305F\u3044", -1253);
        m.put("\u305F\u305F", -662);
        m.put("\u305F\u3060", -3857);
        m.put("\u305F\u3061", -786);
        m.put("\u305F\u3068", 1224);
        m.put("\u305F\u306F", -939);
        m.put("\u3063\u305F", 4589);
        m.put("\u3063\u3066", 1647);
        m.put("\u3063\u3068", -2094);
        m.put("\u3066\u3044", 6144);
        m.put("\u3066\u304D", 3640);
        m.put("\u3066\u304F", 2551);
        m.put("\u3066\u306F", -3110);
        m.put("\u3066\u3082", -3065);
        m.put("\u3067\u3044", 2666);
        m.put("\u3067\u304D", -1528);
        m.put("\u3067\u3057", -3828);
        m.put("\u3067\u3059", -4761);
        m.put("\u3067\u3082", -4203);
        m.put("\u3068\u3044", 1890);
        m.put("\u3068\u3053", -1746);
        m.put("\u3068\u3068", -2279);
        m.put("\u3068\u306E", 720);
        m.put("\u3068\u307F", 5168);
        m.put("\u3068\u3082", -3941);
        m.put("\u306A\u3044", -2488);
        m.put("\u306A\u304C", -1313);
        m.put("\u306A\u3069", -6509);
        m.put("\u306A\u306E", 2614);
        m.put("\u306A\u3093", 3099);
        m.put("\u306B\u304A", -1615);
        m.put("\u306B\u3057", 2748);
        m.put("\u306B\u306A", 2454);
        m.put("\u306B\u3088", -7236);
        m.put("\u306B\u5BFE", -14943);
        m.put("\u306B\u5F93", -4688);
        m.put("\u306B\u95A2", -11388);
        m.put("\u306E\u304B", 2093);
        m.put("\u306E\u3067", -7059);
        m.put("\u306E\u306B", -6041);
        m.put("\u306E\u306E", -6125);
        m.put("\u306F\u3044", 1073);
        m.put("\u306F\u304C", -1033);
        m.put("\u306F\u305A", -2532);
        m.put("\u3070\u308C", 1813);
        m.put("\u307E\u3057", -1316);
        m.put("\u307E\u3067", -6621);
        m.put("\u307E\u308C", 5409);
        m.put("\u3081\u3066", -3153);
        m.put("\u3082\u3044", 2230);
        m.put("\u3082\u306E", -10713);
        m.put("\u3089\u304B", -944);
        m.put("\u3089\u3057", -1611);
        m.put("\u3089\u306B", -1897);
        m.put("\u308A\u3057", 651);
        m.put("\u308A\u307E", 1620);
        m.put("\u308C\u305F", 4270);
        m.put("\u308C\u3066", 849);
        m.put("\u308C\u3070", 4114);
        m.put("\u308D\u3046", 6067);
        m.put("\u308F\u308C", 7901);
        m.put("\u3092\u901A", -11877);
        m.put("\u3093\u3060", 728);
        m.put("\u3093\u306A", -4115);
        m.put("\u4E00\u4EBA", 602);
        m.put("\u4E00\u65B9", -1375);
        m.put("\u4E00\u65E5", 970);
        m.put("\u4E00\u90E8", -1051);
        m.put("\u4E0A\u304C", -4479);
        m.put("\u4F1A\u793E", -1116);
        m.put("\u51FA\u3066", 2163);
        m.put("\u5206\u306E", -7758);
        m.put("\u540C\u515A", 970);
        m.put("\u540C\u65E5", -913);
        m.put("\u5927\u962A", -2471);
        m.put("\u59D4\u54E1", -1250);
        m.put("\u5C11\u306A", -1050);
        m.put("\u5E74\u5EA6", -8669);
        m.put("\u5E74\u9593", -1626);
        m.put("\u5E9C\u770C", -2363);
        m.put("\u624B\u6A29", -1982);
        m.put("\u65B0\u805E", -4066);
        m.put("\u65E5\u65B0", -722);
        m.put("\u65E5\u672C", -7068);
        m.put("\u65E5\u7C73", 3372);
        m.put("\u66DC\u65E5", -601);
        m.put("\u671D\u9BAE", -2355);
        m.put("\u672C\u4EBA", -2697);
        m.put("\u6771\u4EAC", -1543);
        m.put("\u7136\u3068", -1384);
        m.put("\u793E\u4F1A", -1276);
        m.put("\u7ACB\u3066", -990);
        m.put("\u7B2C\u306B", -1612);
        m.put("\u7C73\u56FD", -4268);
        // Same -669 as "11" at the top of this table.
        m.put("\uFF11\uFF11", -669);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> char45() {
        Map<String, Integer> m = new HashMap<>(153);
        m.put("\u3042\u305F", -2194);
        m.put("\u3042\u308A", 719);
        m.put("\u3042\u308B", 3846);
        m.put("\u3044.", -1185);
        m.put("\u3044\u3002", -1185);
        m.put("\u3044\u3044", 5308);
        m.put("\u3044\u3048", 2079);
        m.put("\u3044\u304F", 3029);
        m.put("\u3044\u305F", 2056);
        m.put("\u3044\u3063", 1883);
        m.put("\u3044\u308B", 5600);
        m.put("\u3044\u308F", 1527);
        m.put("\u3046\u3061", 1117);
        m.put("\u3046\u3068", 4798);
        m.put("\u3048\u3068", 1454);
        m.put("\u304B.", 2857);
        m.put("\u304B\u3002", 2857);
        m.put("\u304B\u3051", -743);
        m.put("\u304B\u3063", -4098);
        m.put("\u304B\u306B", -669);
        m.put("\u304B\u3089", 6520);
        m.put("\u304B\u308A", -2670);
        m.put("\u304C,", 1816);
        m.put("\u304C\u3001", 1816);
        m.put("\u304C\u304D", -4855);
        m.put("\u304C\u3051", -1127);
        m.put("\u304C\u3063", -913);
        m.put("\u304C\u3089", -4977);
        m.put("\u304C\u308A", -2064);
        m.put("\u304D\u305F", 1645);
        m.put("\u3051\u3069", 1374);
        m.put("\u3053\u3068", 7397);
        m.put("\u3053\u306E", 1542);
        m.put("\u3053\u308D", -2757);
        m.put("\u3055\u3044", -714);
        m.put("\u3055\u3092", 976);
        m.put("\u3057,", 1557);
        m.put("\u3057\u3001", 1557);
        m.put("\u3057\u3044", -3714);
        m.put("\u3057\u305F", 3562);
        m.put("\u3057\u3066", 1449);
        m.put("\u3057\u306A", 2608);
        m.put("\u3057\u307E", 1200);
        m.put("\u3059.", -1310);
        m.put("\u3059\u3002", -1310);
        m.put("\u3059\u308B", 6521);
        m.put("\u305A,", 3426);
        m.put("\u305A\u3001", 3426);
        m.put("\u305A\u306B", 841);
        m.put("\u305D\u3046", 428);
        m.put("\u305F.", 8875);
        m.put("\u305F\u3002", 8875);
        m.put("\u305F\u3044", -594);
        m.put("\u305F\u306E", 812);
        m.put("\u305F\u308A", -1183);
        m.put("\u305F\u308B", -853);
        m.put("\u3060.", 4098);
        m.put("\u3060\u3002", 4098);
        m.put("\u3060\u3063", 1004);
        m.put("\u3063\u305F", -4748);
        m.put("\u3063\u3066", 300);
        m.put("\u3066\u3044", 6240);
        m.put("\u3066\u304A", 855);
        m.put("\u3066\u3082", 302);
        m.put("\u3067\u3059", 1437);
        m.put("\u3067\u306B", -1482);
        m.put("\u3067\u306F", 2295);
        m.put("\u3068\u3046", -1387);
        m.put("\u3068\u3057", 2266);
        m.put("\u3068\u306E", 541);
        m.put("\u3068\u3082", -3543);
        m.put("\u3069\u3046", 4664);
        m.put("\u306A\u3044", 1796);
        m.put("\u306A\u304F", -903);
        m.put("\u306A\u3069", 2135);
        m.put("\u306B,", -1021);
        m.put("\u306B\u3001", -1021);
        m.put("\u306B\u3057", 1771);
        m.put("\u306B\u306A", 1906);
        m.put("\u306B\u306F", 2644);
        m.put("\u306E,", -724);
        m.put("\u306E\u3001", -724);
        m.put("\u306E\u5B50", -1000);
        m.put("\u306F,", 1337);
        m.put("\u306F\u3001", 1337);
        m.put("\u3079\u304D", 2181);
        m.put("\u307E\u3057", 1113);
        m.put("\u307E\u3059", 6943);
        m.put("\u307E\u3063", -1549);
        m.put("\u307E\u3067", 6154);
        m.put("\u307E\u308C", -793);
        m.put("\u3089\u3057", 1479);
        m.put("\u3089\u308C", 6820);
        m.put("\u308B\u308B", 3818);
        m.put("\u308C,", 854);
        m.put("\u308C\u3001", 854);
        m.put("\u308C\u305F", 1850);
        m.put("\u308C\u3066", 1375);
        m.put("\u308C\u3070", -3246);
        m.put("\u308C\u308B", 1091);
        m.put("\u308F\u308C", -605);
        m.put("\u3093\u3060", 606);
        m.put("\u3093\u3067", 798);
        m.put("\u30AB\u6708", 990);
        m.put("\u4F1A\u8B70", 860);
        m.put("\u5165\u308A", 1232);
        m.put("\u5927\u4F1A", 2217);
        m.put("\u59CB\u3081", 1681);
        // A single-character key in this table, weighing 965.
        m.put("\u5E02", 965);
        m.put("\u65B0\u805E", -5055);
        m.put("\u65E5,", 974);
        m.put("\u65E5\u3001", 974);
        m.put("\u793E\u4F1A", 2024);
        m.put("\uFF76\u6708", 990);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Only two three-character keys, -4681 and 2026; capacity 4 gives a 4-slot table with
     * threshold 3, one slot to spare.
     */
    private static Map<String, Integer> char123() {
        Map<String, Integer> m = new HashMap<>(4);
        m.put("\u306B\u3064\u3044", -4681);
        m.put("\u6771\u4EAC\u90FD", 2026);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> char234() {
        Map<String, Integer> m = new HashMap<>(23);
        m.put("\u3042\u308B\u7A0B", -2049);
        m.put("\u3044\u3063\u305F", -1256);
        m.put("\u3053\u308D\u304C", -2434);
        m.put("\u3057\u3087\u3046", 3873);
        m.put("\u305D\u306E\u5F8C", -4430);
        m.put("\u3060\u3063\u3066", -1049);
        m.put("\u3066\u3044\u305F", 1833);
        m.put("\u3068\u3057\u3066", -4657);
        m.put("\u3068\u3082\u306B", -4517);
        m.put("\u3082\u306E\u3067", 1882);
        m.put("\u4E00\u6C17\u306B", -792);
        m.put("\u521D\u3081\u3066", -1512);
        m.put("\u540C\u6642\u306B", -8097);
        m.put("\u5927\u304D\u306A", -1255);
        m.put("\u5BFE\u3057\u3066", -2721);
        m.put("\u793E\u4F1A\u515A", -3216);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> char345() {
        Map<String, Integer> m = new HashMap<>(16);
        m.put("\u3044\u305F\u3060", -1734);
        m.put("\u3057\u3066\u3044", 1314);
        m.put("\u3068\u3057\u3066", -4314);
        m.put("\u306B\u3064\u3044", -5483);
        m.put("\u306B\u3068\u3063", -5989);
        m.put("\u306B\u5F53\u305F", -6247);
        m.put("\u306E\u3067,", -727);
        m.put("\u306E\u3067\u3001", -727);
        m.put("\u306E\u3082\u306E", -600);
        m.put("\u308C\u304B\u3089", -3752);
        m.put("\u5341\u4E8C\u6708", -2287);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> char456() {
        Map<String, Integer> m = new HashMap<>(17);
        m.put("\u3044\u3046.", 8576);
        m.put("\u3044\u3046\u3002", 8576);
        m.put("\u304B\u3089\u306A", -2348);
        m.put("\u3057\u3066\u3044", 2958);
        m.put("\u305F\u304C,", 1516);
        m.put("\u305F\u304C\u3001", 1516);
        m.put("\u3066\u3044\u308B", 1538);
        m.put("\u3068\u3044\u3046", 1349);
        m.put("\u307E\u3057\u305F", 5543);
        m.put("\u307E\u305B\u3093", 1097);
        m.put("\u3088\u3046\u3068", -4258);
        m.put("\u3088\u308B\u3068", 5865);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Integer> type1() {
        Map<String, Integer> m = new HashMap<>(7);
        m.put("A", 484);
        m.put("K", 93);
        m.put("M", 645);
        m.put("O", -505);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Six letters, all positive, from 409 (I) to 5775 (N); K is the only type letter missing.
     * Capacity 9 rounds up to a 16-slot table.
     */
    private static Map<String, Integer> type2() {
        Map<String, Integer> m = new HashMap<>(9);
        m.put("A", 819);
        m.put("H", 1059);
        m.put("I", 409);
        m.put("M", 3987);
        m.put("N", 5775);
        m.put("O", 646);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Only A (-1370) and I (2311); capacity 4 gives a 4-slot table with threshold 3.
     */
    private static Map<String, Integer> type3() {
        Map<String, Integer> m = new HashMap<>(4);
        m.put("A", -1370);
        m.put("I", 2311);
        return Collections.unmodifiableMap(m);
    }

    /**
     * The only single-letter type table with all seven type letters; weights run from -3450 (K) to
     * 6646 (O). Capacity 11 rounds up to a 16-slot table with threshold 12.
     */
    private static Map<String, Integer> type4() {
        Map<String, Integer> m = new HashMap<>(11);
        m.put("A", -2643);
        m.put("H", 1809);
        m.put("I", -1032);
        m.put("K", -3450);
        m.put("M", 3565);
        m.put("N", 3876);
        m.put("O", 6646);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Five letters, with A and N absent; weights lie between -1238 (I) and 539 (M). Capacity 8
     * gives an 8-slot table with threshold 6.
     */
    private static Map<String, Integer> type5() {
        Map<String, Integer> m = new HashMap<>(8);
        m.put("H", 313);
        m.put("I", -1238);
        m.put("K", -799);
        m.put("M", 539);
        m.put("O", -831);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Same five letters as type5, with A and N absent, but every weight is within 506 of zero.
     */
    private static Map<String, Integer> type6() {
        Map<String, Integer> m = new HashMap<>(8);
        m.put("H", -506);
        m.put("I", -253);
        m.put("K", 87);
        m.put("M", 247);
        m.put("O", -387);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Four pairs; HH at 6 barely moves a sum, while II (2461) and OH (-1378) do. Capacity 7 rounds
     * up to an 8-slot table.
     */
    private static Map<String, Integer> type23() {
        Map<String, Integer> m = new HashMap<>(7);
        m.put("HH", 6);
        m.put("II", 2461);
        m.put("KH", 406);
        m.put("OH", -1378);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 17 pairs give capacity 24, a 32-slot table with threshold 24. KK at -8741 is the most
     * negative weight in any type table, and IO (5492) is the largest here.
     */
    private static Map<String, Integer> type34() {
        Map<String, Integer> m = new HashMap<>(24);
        m.put("AA", -3267);
        m.put("AI", 2744);
        m.put("AN", -878);
        m.put("HH", -4070);
        m.put("HM", -1711);
        m.put("HN", 4012);
        m.put("HO", 3761);
        m.put("IA", 1327);
        m.put("IH", -1184);
        m.put("II", -1332);
        m.put("IK", 1721);
        m.put("IO", 5492);
        m.put("KI", 3831);
        m.put("KK", -8741);
        m.put("MH", -3132);
        m.put("MK", 3334);
        m.put("OO", -2920);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 11 pairs give capacity 16, threshold 12. MM (4034) and KK (2762) lead; KK is -8741 in type34
     * but +2762 here, so the same letter pair scores differently by table.
     */
    private static Map<String, Integer> type45() {
        Map<String, Integer> m = new HashMap<>(16);
        m.put("HH", 996);
        m.put("HI", 626);
        m.put("HK", -721);
        m.put("HN", -1307);
        m.put("HO", -836);
        m.put("IH", -301);
        m.put("KK", 2762);
        m.put("MK", 1079);
        m.put("MM", 4034);
        m.put("OA", -1652);
        m.put("OH", 266);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Twelve triples give capacity 17, which rounds up to a 32-slot table. Weights span -1832
     * (OOI) to 1093 (AAA); AAA is positive here while type345 gives it -294.
     */
    private static Map<String, Integer> type123() {
        Map<String, Integer> m = new HashMap<>(17);
        m.put("AAA", 1093);
        m.put("HHH", 1029);
        m.put("HHM", 580);
        m.put("HII", 998);
        m.put("HOH", -390);
        m.put("HOM", -331);
        m.put("IHI", 1169);
        m.put("IOH", -142);
        m.put("IOI", -1015);
        m.put("IOM", 467);
        m.put("MMH", 187);
        m.put("OOI", -1832);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Six triples give capacity 9, a 16-slot table. Only HHO (2088) and KKH (703) are positive;
     * OII (-2649) is the lowest.
     */
    private static Map<String, Integer> type234() {
        Map<String, Integer> m = new HashMap<>(9);
        m.put("HHO", 2088);
        m.put("HII", -1023);
        m.put("HMM", -1154);
        m.put("IHI", -1965);
        m.put("KKH", 703);
        m.put("OII", -2649);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 23 triples give capacity 32, a 32-slot table with threshold 24, one entry short of resizing.
     * Seventeen weights are negative, down to OHO at -3393; the highest is NNO at 662.
     */
    private static Map<String, Integer> type345() {
        Map<String, Integer> m = new HashMap<>(32);
        m.put("AAA", -294);
        m.put("HHH", 346);
        m.put("HHI", -341);
        m.put("HII", -1088);
        m.put("HIK", 731);
        m.put("HOH", -1486);
        m.put("IHH", 128);
        m.put("IHI", -3041);
        m.put("IHO", -1935);
        m.put("IIH", -825);
        m.put("IIM", -1035);
        m.put("IOI", -542);
        m.put("KHH", -1216);
        m.put("KKA", 491);
        m.put("KKH", -1217);
        m.put("KOK", -1009);
        m.put("MHH", -2694);
        m.put("MHM", -457);
        m.put("MHO", 123);
        m.put("MMH", -471);
        m.put("NNH", -1689);
        m.put("NNO", 662);
        m.put("OHO", -3393);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 23 triples give capacity 32, threshold 24. Unlike type345, eighteen weights are positive,
     * peaking at KAK (4845), and IHO at -2324 is the lowest.
     */
    private static Map<String, Integer> type456() {
        Map<String, Integer> m = new HashMap<>(32);
        m.put("HHH", -203);
        m.put("HHI", 1344);
        m.put("HHK", 365);
        m.put("HHM", -122);
        m.put("HHN", 182);
        m.put("HHO", 669);
        m.put("HIH", 804);
        m.put("HII", 679);
        m.put("HOH", 446);
        m.put("IHH", 695);
        m.put("IHO", -2324);
        m.put("IIH", 321);
        m.put("III", 1497);
        m.put("IIO", 656);
        m.put("IOO", 54);
        m.put("KAK", 4845);
        m.put("KKA", 3386);
        m.put("KKK", 3065);
        m.put("MHH", -405);
        m.put("MHI", 201);
        m.put("MMH", -241);
        m.put("MMM", 661);
        m.put("MOM", 841);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Nine keys give capacity 13, a 16-slot table with threshold 12. OO (-2422) is by far the
     * largest in size, while the others stay within 477 of zero.
     */
    private static Map<String, Integer> label1Type1() {
        Map<String, Integer> m = new HashMap<>(13);
        m.put("BH", 21);
        m.put("BI", -12);
        m.put("BK", -99);
        m.put("BN", 142);
        m.put("BO", -56);
        m.put("OH", -95);
        m.put("OI", 477);
        m.put("OK", 410);
        m.put("OO", -2422);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Three keys give capacity 5, an 8-slot table. OK at 1759 is the strongest, and BH and BI are
     * small positives.
     */
    private static Map<String, Integer> label2Type2() {
        Map<String, Integer> m = new HashMap<>(5);
        m.put("BH", 216);
        m.put("BI", 113);
        m.put("OK", 1759);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Nine keys give capacity 13, a 16-slot table with threshold 12. The type letter after B
     * swings the weight widely: BK is -7198 while BO is the class maximum.
     */
    private static Map<String, Integer> label3Type3() {
        Map<String, Integer> m = new HashMap<>(13);
        m.put("BA", -479);
        m.put("BH", 42);
        m.put("BI", 1913);
        m.put("BK", -7198);
        m.put("BM", 3160);
        m.put("BN", 6427);
        // 14761, the largest positive weight in the class; 14761 - (-7198) for BK gives a swing of
        // 21959.
        m.put("BO", 14761);
        m.put("OI", -827);
        m.put("ON", -3212);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 14 keys give capacity 20, a 32-slot table with threshold 24. Weights lie between -2597 (BOO)
     * and 2965 (OOO).
     */
    private static Map<String, Integer> label2Type23() {
        Map<String, Integer> m = new HashMap<>(20);
        m.put("BHH", 1150);
        m.put("BHM", 1521);
        m.put("BII", -1158);
        m.put("BIM", 886);
        m.put("BMH", 1208);
        m.put("BNH", 449);
        m.put("BOH", -91);
        m.put("BOO", -2597);
        m.put("OHI", 451);
        m.put("OIH", -296);
        m.put("OKA", 1851);
        m.put("OKH", -1020);
        m.put("OKK", 904);
        m.put("OOO", 2965);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Ten keys give capacity 15, a 16-slot table with threshold 12. Weights range from -1720 (BKK)
     * to 864 (BKO).
     */
    private static Map<String, Integer> label2Type34() {
        Map<String, Integer> m = new HashMap<>(15);
        m.put("BHH", 118);
        m.put("BHI", -1159);
        m.put("BHM", 466);
        m.put("BIH", -919);
        m.put("BKK", -1720);
        m.put("BKO", 864);
        m.put("OHH", -1139);
        m.put("OHM", -181);
        m.put("OIH", 153);
        // One of only two keys in the class that start with label U, the other being UB in
        // label12.
        m.put("UHI", -1146);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 16 keys give capacity 23, a 32-slot table with threshold 24. BMM reaches 8335, and the
     * lowest is OMH at -2402.
     */
    private static Map<String, Integer> label3Type23() {
        Map<String, Integer> m = new HashMap<>(23);
        m.put("BHH", -792);
        m.put("BHI", 2664);
        m.put("BII", -299);
        m.put("BKI", 419);
        m.put("BMH", 937);
        m.put("BMM", 8335);
        m.put("BNN", 998);
        m.put("BOH", 775);
        m.put("OHH", 2174);
        m.put("OHM", 439);
        m.put("OII", 280);
        m.put("OKH", 1798);
        m.put("OKI", -793);
        m.put("OKO", -2242);
        m.put("OMH", -2402);
        // 11699 here against 2965 for the same key OOO in label2Type23.
        m.put("OOO", 11699);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 11 keys give capacity 16, threshold 12. BIH at 3761 is the highest weight here.
     */
    private static Map<String, Integer> label3Type34() {
        Map<String, Integer> m = new HashMap<>(16);
        m.put("BHH", -3895);
        m.put("BIH", 3761);
        m.put("BII", -4654);
        m.put("BIK", 1348);
        m.put("BKK", -1806);
        m.put("BMI", -3385);
        // -12396, the most negative weight among the combined label and type tables.
        m.put("BOO", -12396);
        m.put("OAH", 926);
        m.put("OHH", 266);
        m.put("OHK", -2036);
        m.put("ONN", -973);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 13 keys of one label and three type letters give capacity 19, a 32-slot table. All weights
     * are small, from -908 (BOOO) to 1595 (BIII).
     */
    private static Map<String, Integer> label2Type123() {
        Map<String, Integer> m = new HashMap<>(19);
        m.put("BHHH", -227);
        m.put("BHHI", 316);
        m.put("BHIH", -132);
        m.put("BIHH", 60);
        m.put("BIII", 1595);
        m.put("BNHH", -744);
        m.put("BOHH", 225);
        m.put("BOOO", -908);
        m.put("OAKK", 482);
        m.put("OHHH", 281);
        m.put("OHIH", 249);
        m.put("OIHI", 200);
        m.put("OIIH", -68);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Four keys, all negative; capacity 7 gives an 8-slot table. BOOO at -5591 dwarfs the rest
     * and, added to the -908 that label2Type123 gives the same key, makes -6499.
     */
    private static Map<String, Integer> label2Type234() {
        Map<String, Integer> m = new HashMap<>(7);
        m.put("BIHH", -1401);
        m.put("BIII", -1033);
        m.put("BKAK", -543);
        m.put("BOOO", -5591);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 20 keys give capacity 28, a 32-slot table with threshold 24. Weights range from -1073 (BHHM)
     * to 2792 (OKAK).
     */
    private static Map<String, Integer> label3Type123() {
        Map<String, Integer> m = new HashMap<>(28);
        m.put("BHHH", 478);
        m.put("BHHM", -1073);
        m.put("BHIH", 222);
        m.put("BHII", -504);
        m.put("BIIH", -116);
        m.put("BIII", -105);
        m.put("BMHI", -863);
        m.put("BMHM", -464);
        m.put("BOMH", 620);
        m.put("OHHH", 346);
        m.put("OHHI", 1729);
        m.put("OHII", 997);
        m.put("OHMH", 481);
        m.put("OIHH", 623);
        m.put("OIIH", 1344);
        m.put("OKAK", 2792);
        m.put("OKHH", 587);
        m.put("OKKA", 679);
        m.put("OOHH", 110);
        m.put("OOII", -685);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 16 keys give capacity 23, a 32-slot table with threshold 24. The highest weight is OHHI at
     * 2446.
     */
    private static Map<String, Integer> label3Type234() {
        Map<String, Integer> m = new HashMap<>(23);
        m.put("BHHH", -721);
        m.put("BHHM", -3604);
        m.put("BHII", -966);
        m.put("BIIH", -607);
        m.put("BIII", -2181);
        m.put("OAAA", -2763);
        m.put("OAKK", 180);
        m.put("OHHH", -294);
        m.put("OHHI", 2446);
        m.put("OHHO", 480);
        m.put("OHIH", -1573);
        m.put("OIHH", 1935);
        m.put("OIHI", -493);
        m.put("OIIH", 626);
        m.put("OIII", -4007);
        // -8156 here but +2792 in label3Type123, so the two values of OKAK together net -5364.
        m.put("OKAK", -8156);
        return Collections.unmodifiableMap(m);
    }
}
