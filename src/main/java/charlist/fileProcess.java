package charlist;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes one character file into a map of column name to value string. Results live in static
 * fields, so process must not run on two threads at once.
 */
public class fileProcess {

    private static String ID;
    private static String chName;
    private static String chClass;
    private static String level;
    private static String exp;
    private static String jobCode;
    private static String gold;
    private static String field;
    private static String strength;
    private static String talent;
    private static String spirit;
    private static String agility;
    private static String health;

    // Skill levels, tiers 1 to 5
    private static String t1_1;
    private static String t1_2;
    private static String t1_3;
    private static String t1_4;

    private static String t2_1;
    private static String t2_2;
    private static String t2_3;
    private static String t2_4;

    private static String t3_1;
    private static String t3_2;
    private static String t3_3;
    private static String t3_4;

    private static String t4_1;
    private static String t4_2;
    private static String t4_3;
    private static String t4_4;

    private static String t5_1;
    private static String t5_2;
    private static String t5_3;
    private static String t5_4;

    private static String t1_1t; //Tier 1 skill 1 training %
    private static String t1_2t; //Tier 1 skill 2 training %
    private static String t1_3t; //Tier 1 skill 3 training %
    private static String t1_4t; //Tier 1 skill 4 training %
    private static String t2_1t; //Tier 2 skill 1 training %
    private static String t2_2t; //Tier 2 skill 2 training %
    private static String t2_3t; //Tier 2 skill 3 training %
    private static String t2_4t; //Tier 2 skill 4 training %
    private static String t3_1t; //Tier 3 skill 1 training %
    private static String t3_2t; //Tier 3 skill 2 training %
    private static String t3_3t; //Tier 3 skill 3 training %
    private static String t3_4t; //Tier 3 skill 4 training %

    /**
     * Hex offsets below are twice the byte offset: substring(400, 402) is byte 200. The file must
     * be at least 736 bytes, since the account ID ends at hex 1472. A shorter file makes substring
     * throw StringIndexOutOfBoundsException, which yields the Error entry like any other file that
     * cannot be decoded.
     */
    public static Map<String,String> process(String inFile) {
        Map<String,String> results = new HashMap<>();
        String contents = "";
        try (InputStream is = new BufferedInputStream(new FileInputStream(inFile))) {

            int x;
            int i = 0;

            // read at most the first 768 bytes, each as a pair of hex digits
            while ((x = is.read()) != -1 && (i < 768)) {
                contents += String.format("%02X", x);
                i++ ;
            }

            //Gather information
            // Level, ChClass, jobCode, ChName, Exp, Gold, Field, Strength, Spirit, Talent, Agility, Health, Tiered skills and training level
            String t_level   = contents.substring(400, 402);    //Level
            String t_chClass = contents.substring(392,394);    //Character Class
            String t_jobCode = contents.substring(776, 778);    //JobCode

            String inName    = contents.substring(32 , 64);     //Character Name
            String inID      = contents.substring(1440, 1472); //Character Account ID
            // Exp bytes 404 to 407 and 332 to 335 are read last byte first, giving big-endian hex
            // digits.
            String inExp0    = contents.substring(814, 816);    //Exp
            String inExp1    = contents.substring(812, 814);    //Exp
            String inExp2    = contents.substring(810, 812);    //Exp
            String inExp3    = contents.substring(808, 810);    //Exp
            String inExp0_1  = contents.substring(670, 672);    //Exp
            String inExp1_1  = contents.substring(668, 670);    //Exp
            String inExp2_1  = contents.substring(666, 668);    //Exp
            String inExp3_1  = contents.substring(664, 666);    //Exp

            // Gold is four bytes at 340 to 343, little endian. For example, bytes 40 42 0F 00 give
            // "000F4240", which is 1000000.
            String inGold0   = contents.substring(686, 688);    //Gold
            String inGold1   = contents.substring(684, 686);    //Gold
            String inGold2   = contents.substring(682, 684);    //Gold
            String inGold3   = contents.substring(680, 682);    //Gold
            String t_field   = contents.substring(968, 970);    //Field

            String inStr    = contents.substring(408, 410);     //Strength
            // Each stat is two bytes little endian (Strength 204, Spirit 208, Talent 212, Agility
            // 216, Health 220). For example, 2C 01 gives "012C", which is 300.
            String inStr2   = contents.substring(410, 412);     //Strength - stored little endian, so the last pair comes first

            String inSpir   = contents.substring(416, 418);     //Spirit
            String inSpir2  = contents.substring(418, 420);     //Spirit

            String inTal     = contents.substring(424, 426);    //Talent
            String inTal2    = contents.substring(426, 428);    //Talent

            String inAgi     = contents.substring(432, 434);    //Agility
            String inAgi2    = contents.substring(434, 436);    //Agility

            String inHeal    = contents.substring(440, 442);    //Health
            String inHeal2   = contents.substring(442, 444);    //Health

            // Skill levels, one byte each, kept as hex
            t1_1       = contents.substring(1016, 1018);
            t1_2       = contents.substring(1018, 1020);
            t1_3       = contents.substring(1020, 1022);
            t1_4       = contents.substring(1022, 1024);

            t2_1       = contents.substring(1024, 1026);
            t2_2       = contents.substring(1026, 1028);
            t2_3       = contents.substring(1028, 1030);
            t2_4       = contents.substring(1030, 1032);

            t3_1       = contents.substring(1032, 1034);
            t3_2       = contents.substring(1034, 1036);
            t3_3       = contents.substring(1036, 1038);
            t3_4       = contents.substring(1038, 1040);

            t4_1       = contents.substring(1040, 1042);
            t4_2       = contents.substring(1042, 1044);
            t4_3       = contents.substring(1044, 1046);
            t4_4       = contents.substring(1046, 1048);

            t5_1       = contents.substring(1048, 1050);
            t5_2       = contents.substring(1050, 1052);
            t5_3       = contents.substring(1052, 1054);
            t5_4       = contents.substring(1054, 1056);

            // Training levels, two bytes little endian each
            t1_1t      = Integer.toString(Integer.parseInt(contents.substring(1058, 1060) + contents.substring(1056, 1058), 16));   //Tier 1 Skill 1 training level
            t1_2t      = Integer.toString(Integer.parseInt(contents.substring(1062, 1064) + contents.substring(1060, 1062), 16));   //"
            t1_3t      = Integer.toString(Integer.parseInt(contents.substring(1066, 1068) + contents.substring(1064, 1066), 16));   //"
            t1_4t      = Integer.toString(Integer.parseInt(contents.substring(1070, 1072) + contents.substring(1068, 1070), 16));   //"

            t2_1t      = Integer.toString(Integer.parseInt(contents.substring(1074, 1076) + contents.substring(1072, 1074), 16));   //Tier 2 Skill 1 training level
            t2_2t      = Integer.toString(Integer.parseInt(contents.substring(1078, 1080) + contents.substring(1076, 1078), 16));   //"
            t2_3t      = Integer.toString(Integer.parseInt(contents.substring(1082, 1084) + contents.substring(1080, 1082), 16));   //"
            t2_4t      = Integer.toString(Integer.parseInt(contents.substring(1086, 1088) + contents.substring(1084, 1086), 16));   //"

            t3_1t      = Integer.toString(Integer.parseInt(contents.substring(1090, 1092) + contents.substring(1088, 1090), 16));   //Tier 3 Skill 1 training level
            t3_2t      = Integer.toString(Integer.parseInt(contents.substring(1094, 1096) + contents.substring(1092, 1094), 16));   //"
            t3_3t      = Integer.toString(Integer.parseInt(contents.substring(1098, 1100) + contents.substring(1096, 1098), 16));   //"
            t3_4t      = Integer.toString(Integer.parseInt(contents.substring(1102, 1104) + contents.substring(1100, 1102), 16));   //"

            //Convert to decimal
            level       = Integer.toString(Integer.parseInt(t_level, 16));
            chClass     = Integer.toString(Integer.parseInt(t_chClass, 16));
            // The map gets the stored byte plus one, so a zero byte gives "1".
            jobCode     = Integer.toString(Integer.parseInt(t_jobCode, 16) + 1);

            StringBuilder ASCIIsb = new StringBuilder();

            // Each byte maps to the char with the same code (0 to 255). trim then strips NUL
            // padding from both ends.
            for(i = 0; i < inName.length(); i = i + 2) {
                String str = inName.substring(i, i + 2);
                int output = Integer.parseInt(str, 16);
                ASCIIsb.append((char)output);
            }
            chName = ASCIIsb.toString().trim();      //Trim string to remove null termination
            StringBuilder ASCIIsb2 = new StringBuilder();

            //Convert Account ID to string
            for(i = 0; i < inID.length(); i = i + 2) {
                String str = inID.substring(i, i + 2);
                int output = Integer.parseInt(str, 16);
                ASCIIsb2.append((char)output);
            }

            ID = ASCIIsb2.toString().trim();
            // fall back to the second account ID slot when the first is blank
            if (ID.equals(""))
            {
                // ASCIIsb2 still holds the first slot's characters. They all trimmed to nothing,
                // so they are removed again by the trim below, leaving only the second slot.
                inID = contents.substring(1408, 1440);
                for(i = 0; i < inID.length(); i = i + 2) {
                    String str = inID.substring(i, i + 2);
                    int output = Integer.parseInt(str, 16);
                    ASCIIsb2.append((char)output);
                }
            }
            ID = ASCIIsb2.toString().trim();

            //Exp is a 64 bit value stored little endian in two halves; the half at 808 is the high one
            String fullExp = inExp0 + inExp1 + inExp2 + inExp3  + inExp0_1 + inExp1_1 + inExp2_1 + inExp3_1;
            String expStripped = stripIt(fullExp,"0");

            String fullGold = inGold0 + inGold1 + inGold2 + inGold3;
            String goldStripped = stripIt(fullGold,"0");


            // An all-zero value strips to "", which parseLong would reject, so it maps to "0". Gold
            // is unsigned, so it is read as a long.
            if (goldStripped.equals(""))
                gold = "0";
            else
                gold = Long.toString(Long.parseLong(goldStripped, 16));

            if (expStripped.equals(""))
                exp = "0";
            else{
                exp = new BigInteger(expStripped, 16).toString();
            }

            //Field
            field = Integer.toString(Integer.parseInt(t_field, 16));
            //Strength
            inStr = stripIt(inStr2 + inStr,"0");

            if (inStr.equals("")){
                inStr = "0";
            }
            else{
                inStr = Integer.toString(Integer.parseInt(inStr, 16));
            }
            //Talent
            inTal = stripIt(inTal2 + inTal,"0");

            if (inTal.equals(""))
                inTal = "0";
            else
                inTal = Integer.toString(Integer.parseInt(inTal, 16));
            //Spirit
            inSpir = stripIt(inSpir2 + inSpir,"0");

            if (inSpir.equals(""))
                inSpir = "0";
            else
                inSpir = Integer.toString(Integer.parseInt(inSpir, 16));
            //Agility
            inAgi = stripIt(inAgi2 + inAgi,"0");

            if (inAgi.equals(""))
                inAgi = "0";
            else
                inAgi = Integer.toString(Integer.parseInt(inAgi, 16));
            //Health
            inHeal = stripIt(inHeal2 + inHeal,"0");

            if (inHeal.equals(""))
                inHeal = "0";
            else
                inHeal = Integer.toString(Integer.parseInt(inHeal, 16));

            // Every put happens only after all parsing succeeds, so a failure never leaves a
            // partially filled map.
            results.put("Account",ID);
            results.put("Name",chName);
            results.put("Level",level);
            results.put("Class",chClass);
            results.put("JobCode",jobCode);
            results.put("Exp",exp);
            results.put("Gold",gold);
            results.put("Field",field);
            results.put("Strength",inStr);
            results.put("Talent",inTal);
            results.put("Spirit",inSpir);
            results.put("Agility",inAgi);
            results.put("Health",inHeal);
            results.put("t1_1",t1_1);
            results.put("t1_2",t1_2);
            results.put("t1_3",t1_3);
            results.put("t1_4",t1_4);
            results.put("t1_1t",t1_1t);
            results.put("t1_2t",t1_2t);
            results.put("t1_3t",t1_3t);
            results.put("t1_4t",t1_4t);
            results.put("t2_1",t2_1);
            results.put("t2_2",t2_2);
            results.put("t2_3",t2_3);
            results.put("t2_4",t2_4);
            results.put("t2_1t",t2_1t);
            results.put("t2_2t",t2_2t);
            results.put("t2_3t",t2_3t);
            results.put("t2_4t",t2_4t);
            results.put("t3_1",t3_1);
            results.put("t3_2",t3_2);
            results.put("t3_3",t3_3);
            results.put("t3_4",t3_4);
            results.put("t3_1t",t3_1t);
            results.put("t3_2t",t3_2t);
            results.put("t3_3t",t3_3t);
            results.put("t3_4t",t3_4t);
            results.put("t4_1",t4_1);
            results.put("t4_2",t4_2);
            results.put("t4_3",t4_3);
            results.put("t4_4",t4_4);
            results.put("t5_1",t5_1);
            results.put("t5_2",t5_2);
            results.put("t5_3",t5_3);
            results.put("t5_4",t5_4);

        } catch (IOException | NumberFormatException | StringIndexOutOfBoundsException ex) {
            results.put("Error", ex.getMessage());
            if (settings.log)
                CharListGUI.debugLog("Error processing file: " + ex.getMessage());

        }

    return results;
    }


    // Strips leading occurrences of a single hex digit from a hex string
    public static String stripIt(String inString, String inStrip){
        boolean found = false;
        String outString = inString;
        int stripValue = 0;

        if (inStrip.length() == 1){
            stripValue = Integer.parseInt(inStrip, 16);
        }
        else {
            // A strip argument of any other length returns this message text instead of throwing.
            return "invalid strip character. limit to a single character.";
        }

        for (int i=0; i < inString.length(); i++) {
            int mValue = Integer.parseInt(inString.substring(i,i + 1),16);
            // found latches at the first non-matching digit, so matches after it are kept.
            if (stripValue == mValue && found == false){
                outString = inString.substring(i + 1);
            }
            else
                found = true;
        }

        return outString;
    }

}
