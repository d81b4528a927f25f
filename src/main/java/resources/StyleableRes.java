/*
 * Holds literal attribute id arrays and integer index constants as public statics; nothing in the
 * class reads or computes them. The index constants fall into runs of consecutive values that
 * restart at 0 under different name suffixes. Each array lists distinct values in strictly
 * ascending order, and some arrays repeat another array's contents exactly.
 */
package resources;

public abstract class StyleableRes {
    /**
     * attrIndexA0 through attrIndexZ0 climb from 8 to 33, one step per letter, and attrIndexa1 and
     * attrIndexb1 continue that run to 34 and 35, the largest index value in the class.
     */
    public static final int attrIndexA0 = 8;
    /**
     * attrIndexA1 through attrIndexJ1 run from 0 to 9 and are interleaved with the 0-suffixed run,
     * so each name is distinct but the values repeat across runs.
     */
    public static final int attrIndexA1 = 0;
    public static final int attrIndexB0 = 9;
    public static final int attrIndexB1 = 1;
    public static final int attrIndexC0 = 10;
    public static final int attrIndexC1 = 2;
    /**
     * The unsuffixed names attrIndexD through attrIndexO run from 0 to 11; attrIndexR, also 0,
     * stands alone because there is no unsuffixed P or Q.
     */
    public static final int attrIndexD = 0;
    public static final int attrIndexD0 = 11;
    public static final int attrIndexD1 = 3;
    public static final int attrIndexE = 1;
    public static final int attrIndexE0 = 12;
    public static final int attrIndexE1 = 4;
    public static final int attrIndexF = 2;
    public static final int attrIndexF0 = 13;
    public static final int attrIndexF1 = 5;
    public static final int attrIndexG = 3;
    public static final int attrIndexG0 = 14;
    public static final int attrIndexG1 = 6;
    public static final int attrIndexH = 4;
    public static final int attrIndexH0 = 15;
    public static final int attrIndexH1 = 7;
    public static final int attrIndexI = 5;
    public static final int attrIndexI0 = 16;
    public static final int attrIndexI1 = 8;
    public static final int attrIndexJ = 6;
    public static final int attrIndexJ0 = 17;
    public static final int attrIndexJ1 = 9;
    public static final int attrIndexK = 7;
    public static final int attrIndexK0 = 18;
    public static final int attrIndexL = 8;
    public static final int attrIndexL0 = 19;
    /**
     * attrIndexL1 through attrIndexU1 restart at 0 and again reach 9, so attrIndexA1 and
     * attrIndexL1 are both 0, and attrIndexJ1 and attrIndexU1 are both 9.
     */
    public static final int attrIndexL1 = 0;
    public static final int attrIndexM = 9;
    public static final int attrIndexM0 = 20;
    public static final int attrIndexM1 = 1;
    public static final int attrIndexN = 10;
    public static final int attrIndexN0 = 21;
    public static final int attrIndexN1 = 2;
    public static final int attrIndexO = 11;
    public static final int attrIndexO0 = 22;
    public static final int attrIndexO1 = 3;
    public static final int attrIndexP0 = 23;
    public static final int attrIndexP1 = 4;
    public static final int attrIndexQ0 = 24;
    public static final int attrIndexQ1 = 5;
    public static final int attrIndexR = 0;
    public static final int attrIndexR0 = 25;
    public static final int attrIndexR1 = 6;
    public static final int attrIndexS0 = 26;
    public static final int attrIndexS1 = 7;
    public static final int attrIndexT0 = 27;
    public static final int attrIndexT1 = 8;
    public static final int attrIndexU0 = 28;
    public static final int attrIndexU1 = 9;
    public static final int attrIndexV0 = 29;
    public static final int attrIndexW0 = 30;
    public static final int attrIndexX0 = 31;
    public static final int attrIndexY0 = 32;
    public static final int attrIndexZ0 = 33;
    public static final int attrIndexa1 = 34;
    public static final int attrIndexb1 = 35;
    /**
     * The lowercase runs are shorter: attrIndexc0 to attrIndexg0 are 0 to 4, attrIndexl0 to
     * attrIndexo0 are 0 to 3, and attrIndexs0 to attrIndexz0 are 0 to 7.
     */
    public static final int attrIndexc0 = 0;
    public static final int attrIndexd0 = 1;
    public static final int attrIndexe0 = 2;
    public static final int attrIndexf0 = 3;
    /**
     * attrIndexf1 and attrIndexg1 are 1 and 2, and attrIndexi1 and attrIndexj1 are 2 and 3, so
     * attrIndexg1 and attrIndexi1 share the value 2.
     */
    public static final int attrIndexf1 = 1;
    public static final int attrIndexg0 = 4;
    public static final int attrIndexg1 = 2;
    public static final int attrIndexi1 = 2;
    public static final int attrIndexj1 = 3;
    public static final int attrIndexl0 = 0;
    public static final int attrIndexm0 = 1;
    public static final int attrIndexn0 = 2;
    public static final int attrIndexo0 = 3;
    /**
     * attrIndexp1 through attrIndexu1 run from 1 to 6 rather than starting at 0.
     */
    public static final int attrIndexp1 = 1;
    public static final int attrIndexq1 = 2;
    public static final int attrIndexr1 = 3;
    /**
     * The unsuffixed lowercase names attrIndexs through attrIndexx run from 0 to 5 and match
     * attrIndexs0 through attrIndexx0 value for value.
     */
    public static final int attrIndexs = 0;
    public static final int attrIndexs0 = 0;
    public static final int attrIndexs1 = 4;
    public static final int attrIndext = 1;
    public static final int attrIndext0 = 1;
    public static final int attrIndext1 = 5;
    public static final int attrIndexu = 2;
    public static final int attrIndexu0 = 2;
    public static final int attrIndexu1 = 6;
    public static final int attrIndexv = 3;
    public static final int attrIndexv0 = 3;
    public static final int attrIndexw = 4;
    public static final int attrIndexw0 = 4;
    public static final int attrIndexx = 5;
    public static final int attrIndexx0 = 5;
    public static final int attrIndexy0 = 6;
    public static final int attrIndexz0 = 7;
    /**
     * attrIdsA has 29 entries, so its valid indexes are 0 to 28.
     */
    public static final int[] attrIdsA = new int[]{2130968661, 2130968668, 2130968669, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968960, 2130968997, 2130968998, 2130969032, 2130969155, 2130969163, 2130969171, 2130969172, 2130969176, 2130969196, 2130969221, 2130969349, 2130969481, 2130969538, 2130969556, 2130969557, 2130969703, 2130969707, 2130969852, 2130969866};
    /**
     * attrIdsB holds a single value, which also opens attrIdsBUpper and attrIdsZUpper; 0 is its
     * only valid index.
     */
    public static final int[] attrIdsB = new int[]{16842931};
    public static final int[] attrIdsC = new int[]{16843071};
    /**
     * attrIdsD has length 0, so any index into it throws ArrayIndexOutOfBoundsException, while a
     * loop over it runs zero times.
     */
    public static final int[] attrIdsD = new int[0];
    /**
     * attrIdsE contains five of attrIdsA's values, including attrIdsA's first two and last, plus
     * one value that attrIdsA lacks.
     */
    public static final int[] attrIdsE = new int[]{2130968661, 2130968668, 2130968827, 2130969155, 2130969707, 2130969866};
    public static final int[] attrIdsF = new int[]{2130969063, 2130969203};
    public static final int[] attrIdsG = new int[]{16842994, 2130968740, 2130968743, 2130969338, 2130969339, 2130969477, 2130969636, 2130969654};
    /**
     * attrIdsH and attrIdsw1 hold the same six values in the same order but are separate array
     * objects, so == between them is false while Arrays.equals is true.
     */
    public static final int[] attrIdsH = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] attrIdsI = new int[]{16842960, 16843161};
    public static final int[] attrIdsJ = new int[]{16843161, 16843849, 16843850, 16843851};
    public static final int[] attrIdsK = new int[]{16843033, 2130969673, 2130969849, 2130969850};
    public static final int[] attrIdsL = new int[]{16843074, 2130969842, 2130969843, 2130969844};
    public static final int[] attrIdsM = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * attrIdsN has 22 entries; its first value also opens attrIdsM and attrIdsn1.
     */
    public static final int[] attrIdsN = new int[]{16842804, 2130968653, 2130968654, 2130968655, 2130968656, 2130968657, 2130969010, 2130969011, 2130969012, 2130969013, 2130969015, 2130969016, 2130969017, 2130969018, 2130969036, 2130969096, 2130969132, 2130969141, 2130969252, 2130969331, 2130969757, 2130969812};
    /**
     * attrIdsO is by far the longest array here, with well over a hundred entries, and like the
     * others it rises strictly from first to last.
     */
    public static final int[] attrIdsO = new int[]{16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968626, 2130968627, 2130968628, 2130968629, 2130968651, 2130968712, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968745, 2130968746, 2130968774, 2130968785, 2130968840, 2130968841, 2130968842, 2130968844, 2130968845, 2130968846, 2130968847, 2130968872, 2130968874, 2130968896, 2130968928, 2130968981, 2130968991, 2130968993, 2130969000, 2130969005, 2130969023, 2130969024, 2130969028, 2130969029, 2130969031, 2130969171, 2130969190, 2130969334, 2130969335, 2130969336, 2130969337, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969511, 2130969512, 2130969513, 2130969537, 2130969539, 2130969564, 2130969566, 2130969567, 2130969568, 2130969602, 2130969606, 2130969608, 2130969609, 2130969665, 2130969666, 2130969720, 2130969780, 2130969782, 2130969783, 2130969784, 2130969786, 2130969787, 2130969788, 2130969789, 2130969800, 2130969801, 2130969869, 2130969870, 2130969872, 2130969873, 2130969917, 2130969932, 2130969933, 2130969934, 2130969935, 2130969936, 2130969937, 2130969938, 2130969939, 2130969940, 2130969941};
    public static final int[] attrIdsP = new int[]{16843534, 2130969608};
    public static final int[] attrIdsQ = new int[]{2130968633};
    /**
     * attrIdsR's six values reappear in the same order inside attrIdsz1 and attrIdsK1, each of
     * which adds four further values.
     */
    public static final int[] attrIdsR = new int[]{16843247, 16843248, 16843249, 2130968996, 2130969713, 2130969714};
    public static final int[] attrIdsY = new int[]{16843173, 16843551, 16844359, 2130968634, 2130969247};
    public static final int[] attrIdsZ = new int[]{16843015, 2130968737, 2130968747, 2130968748};
    public static final int[] attrIdsAUpper = new int[]{2130969245, 2130969692};
    public static final int[] attrIdsBUpper = new int[]{16842931, 2130969258, 2130969259, 2130969260, 2130969309, 2130969319, 2130969320};
    public static final int[] attrIdsCUpper = new int[]{16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130968984, 2130968986, 2130968989, 2130968994, 2130969484, 2130969540};
    public static final int[] attrIdsPUpper = new int[]{2130968646, 2130968647, 2130968690, 2130968839, 2130969014, 2130969148, 2130969664, 2130969823};
    public static final int[] attrIdsQUpper = new int[]{2130969911};
    public static final int[] attrIdsSUpper = new int[]{2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139};
    public static final int[] attrIdsTUpper = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969131, 2130969140, 2130969141, 2130969142, 2130969904};
    public static final int[] attrIdsUUpper = new int[]{16842755, 16842960, 16842961};
    /**
     * attrIdsVUpper is attrIdsUUpper without its middle value.
     */
    public static final int[] attrIdsVUpper = new int[]{16842755, 16842961};
    public static final int[] attrIdsWUpper = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrIdsXUpper = new int[]{16843173, 16844052};
    public static final int[] attrIdsYUpper = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968998, 2130969003, 2130969414, 2130969630};
    public static final int[] attrIdsZUpper = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] attrIdsa0 = new int[]{16843436, 16843437};
    /**
     * attrIdsb0 equals attrIdsk0 with one extra value appended, and that extra value is also the
     * only entry of attrIdsQUpper.
     */
    public static final int[] attrIdsb0 = new int[]{16842930, 16843256, 2130969051, 2130969052, 2130969911};
    public static final int[] attrIdsh0 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] attrIdsi0 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968635, 2130968912, 2130969183, 2130969184, 2130969489, 2130969628, 2130969875};
    public static final int[] attrIdsj0 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969553, 2130969697};
    public static final int[] attrIdsk0 = new int[]{16842930, 16843256, 2130969051, 2130969052};
    public static final int[] attrIdsp0 = new int[]{16843126, 16843465, 2130969500};
    public static final int[] attrIdsq0 = new int[]{2130969683};
    public static final int[] attrIdsr0 = new int[]{16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240, 16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129, 2130968630, 2130968632, 2130968973, 2130968977, 2130969037, 2130969039, 2130969146, 2130969176, 2130969181, 2130969210, 2130969242, 2130969254, 2130969498, 2130969526, 2130969607, 2130969625, 2130969656, 2130969712, 2130969852, 2130969931};
    /**
     * attrIdsc1 and attrIdsd1 have identical contents but are separate arrays; attrIdsz1 and
     * attrIdsK1 form a second such pair.
     */
    public static final int[] attrIdsc1 = new int[]{16842994, 16843049, 16843050, 2130968631};
    public static final int[] attrIdsd1 = new int[]{16842994, 16843049, 16843050, 2130968631};
    public static final int[] attrIdse1 = new int[]{16843239, 2130969204, 2130969499};
    public static final int[] attrIdsh1 = new int[]{16843039, 16843040, 2130969408, 2130969413};
    public static final int[] attrIdsk1 = new int[]{2130968770, 2130968990, 2130969025, 2130969030, 2130969541, 2130969542, 2130969543, 2130969544, 2130969545, 2130969546, 2130969547, 2130969548, 2130969549, 2130969605, 2130969718, 2130969719};
    public static final int[] attrIdsl1 = new int[]{2130969502, 2130969509};
    public static final int[] attrIdsm1 = new int[]{16842948, 16842987, 16842993, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969257, 2130969583, 2130969663, 2130969674};
    public static final int[] attrIdsn1 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968638, 2130968639, 2130968652, 2130968660, 2130968670, 2130968820, 2130968901, 2130968970, 2130969150, 2130969154, 2130969162, 2130969185, 2130969254, 2130969561, 2130969562, 2130969599, 2130969600, 2130969601, 2130969702, 2130969711, 2130969909, 2130969923};
    public static final int[] attrIdso1 = new int[]{16842994, 16843062, 2130968625, 2130969419, 2130969604, 2130969634, 2130969907};
    public static final int[] attrIdsv1 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969538};
    public static final int[] attrIdsw1 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * attrIdsx1 holds one value, which is both the last entry of attrIdsI and the first of
     * attrIdsJ.
     */
    public static final int[] attrIdsx1 = new int[]{16843161};
    public static final int[] attrIdsy1 = new int[]{16843044, 16843045, 16843074, 2130969635, 2130969667, 2130969716, 2130969717, 2130969721, 2130969834, 2130969835, 2130969836, 2130969881, 2130969893, 2130969894};
    public static final int[] attrIdsz1 = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130968996, 2130969713, 2130969714, 2130969722, 2130969723};
    public static final int[] attrIdsK1 = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130968996, 2130969713, 2130969714, 2130969722, 2130969723};
    /**
     * attrIdsV1 has 16 entries; its last four values also appear in attrIdsN.
     */
    public static final int[] attrIdsV1 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969132, 2130969141, 2130969757, 2130969812};
    public static final int[] attrIdsW1 = new int[]{16842927, 16843072, 2130968738, 2130968828, 2130968829, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130969349, 2130969351, 2130969406, 2130969415, 2130969478, 2130969479, 2130969538, 2130969703, 2130969705, 2130969706, 2130969852, 2130969856, 2130969857, 2130969858, 2130969859, 2130969860, 2130969861, 2130969863, 2130969864};
    public static final int[] attrIdsX1 = new int[]{16842752, 16842970, 2130969504, 2130969507, 2130969822};
    public static final int[] attrIdsY1 = new int[]{16842964, 2130968670, 2130968671};
    /**
     * final fixes only the array reference; as with every array in this class, the int elements
     * themselves can still be assigned.
     */
    public static final int[] attrIdsZ1 = new int[]{16842960, 16842994, 16842995};
}
