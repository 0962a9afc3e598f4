/*
 * A command-line generator that rebuilds two encrypted asset files with the same CryptoUtil the
 * app decrypts them with. main reads credential key names from api.xml, assembles the config
 * record and encrypts it under a key built from the package name and company ID, then splits,
 * sorts and encrypts the country list under a key built from the package name alone. Each run
 * draws a new random secret, so the config file differs every time.
 */
package app.crypto;

import android.content.ContextWrapper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the app's encrypted assets again, from the project root: i/auc_21.utba (the config
 * OtpManager reads: [1] a new random preferences secret, [4] and [8] the company's API credentials
 * under the api.xml key names, [6] the API link, [9] no stored phone and password) and i/idd.utba
 * (one "country§dialing code" line per country, ordered by the code as text).
 */
public final class AssetMaker {
    /**
     * Used only to build the two keys below; it is never written into either file.
     */
    private static final String PACKAGE = "com.ut.dr.wai";
    /**
     * Appears in the config's first field, its file name and its key.
     */
    private static final String COMPANY_ID = "21";
    /**
     * Entries are separated by ";" and split into name and code at "§"; several countries share a
     * code.
     */
    private static final String COUNTRIES = "Afghanistan§93;Albania§355;Algeria§213;Andorra§376;Angola§244;"
            + "Antigua and Barbuda§1;Argentina§54;Armenia§374;Australia§61;Austria§43;Azerbaijan§994;Bahamas§1;"
            + "Bahrain§973;Bangladesh§880;Barbados§1;Belarus§375;Belgium§32;Belize§501;Benin§229;Bhutan§975;"
            + "Bolivia§591;Bosnia and Herzegovina§387;Botswana§267;Brazil§55;Brunei§673;Bulgaria§359;"
            + "Burkina Faso§226;Burundi§257;Cambodia§855;Cameroon§237;Canada§1;Cape Verde§238;"
            + "Central African Republic§236;Chad§235;Chile§56;China§86;Colombia§57;Comoros§269;Congo§242;"
            + "Costa Rica§506;Croatia§385;Cuba§53;Cyprus§357;Czech Republic§420;DR Congo§243;Denmark§45;"
            + "Djibouti§253;Dominica§1;Dominican Republic§1;East Timor§670;Ecuador§593;Egypt§20;El Salvador§503;"
            + "Equatorial Guinea§240;Eritrea§291;Estonia§372;Eswatini§268;Ethiopia§251;Fiji§679;Finland§358;"
            + "France§33;Gabon§241;Gambia§220;Georgia§995;Germany§49;Ghana§233;Greece§30;Grenada§1;Guatemala§502;"
            + "Guinea§224;Guinea-Bissau§245;Guyana§592;Haiti§509;Honduras§504;Hungary§36;Iceland§354;India§91;"
            + "Indonesia§62;Iran§98;Iraq§964;Ireland§353;Israel§972;Italy§39;Ivory Coast§225;Jamaica§1;Japan§81;"
            + "Jordan§962;Kazakhstan§7;Kenya§254;Kiribati§686;Kosovo§383;Kuwait§965;Kyrgyzstan§996;Laos§856;"
            + "Latvia§371;Lebanon§961;Lesotho§266;Liberia§231;Libya§218;Liechtenstein§423;Lithuania§370;"
            + "Luxembourg§352;Madagascar§261;Malawi§265;Malaysia§60;Maldives§960;Mali§223;Malta§356;"
            + "Marshall Islands§692;Mauritania§222;Mauritius§230;Mexico§52;Micronesia§691;Moldova§373;Monaco§377;"
            + "Mongolia§976;Montenegro§382;Morocco§212;Mozambique§258;Myanmar§95;Namibia§264;Nauru§674;Nepal§977;"
            + "Netherlands§31;New Zealand§64;Nicaragua§505;Niger§227;Nigeria§234;North Korea§850;"
            + "North Macedonia§389;Norway§47;Oman§968;Pakistan§92;Palau§680;Palestine§970;Panama§507;"
            + "Papua New Guinea§675;Paraguay§595;Peru§51;Philippines§63;Poland§48;Portugal§351;Qatar§974;"
            + "Romania§40;Russia§7;Rwanda§250;Saint Kitts and Nevis§1;Saint Lucia§1;"
            + "Saint Vincent and the Grenadines§1;Samoa§685;San Marino§378;Sao Tome and Principe§239;"
            + "Saudi Arabia§966;Senegal§221;Serbia§381;Seychelles§248;Sierra Leone§232;Singapore§65;Slovakia§421;"
            + "Slovenia§386;Solomon Islands§677;Somalia§252;South Africa§27;South Korea§82;South Sudan§211;"
            + "Spain§34;Sri Lanka§94;Sudan§249;Suriname§597;Sweden§46;Switzerland§41;Syria§963;Taiwan§886;"
            + "Tajikistan§992;Tanzania§255;Thailand§66;Togo§228;Tonga§676;Trinidad and Tobago§1;Tunisia§216;"
            + "Turkey§90;Turkmenistan§993;Tuvalu§688;Uganda§256;Ukraine§380;United Arab Emirates§971;"
            + "United Kingdom§44;United States§1;Uruguay§598;Uzbekistan§998;Vanuatu§678;Vatican City§39;"
            + "Venezuela§58;Vietnam§84;Yemen§967;Zambia§260;Zimbabwe§263";

    public static void main(String[] args) throws Exception {
        // CryptoUtil's encrypt and decrypt don't read the context, so a wrapper around null is
        // enough here.
        CryptoUtil cryptor = new CryptoUtil(new ContextWrapper(null));
        String api = new String(Files.readAllBytes(Paths.get("src/main/res/values/api.xml")), StandardCharsets.UTF_8);
        // The JSON keys come from api.xml, so renaming those strings there changes the keys
        // written here.
        String company = "{\"" + apiString(api, "urlParam_username") + "\":\"clinic21\",\""
                + apiString(api, "urlParam_password") + "\":\"clinic21-secret\"}";
        // 128 random bits in base 36 give at most 25 characters of 0-9 and a-z, fewer when the
        // high digits are zero.
        String secret = new BigInteger(128, new SecureRandom()).toString(36);
        // Ten CRLF-joined fields at indexes 0 to 9; moving any of them shifts the positions
        // OtpManager reads.
        String config = String.join("\r\n", "auc_" + COMPANY_ID, secret, "-", "-", company, "-",
                "http://127.0.0.1:18080/", "-", company, "|");
        // The key is the package name plus the company ID, reversed as a whole: "p.q" with "21"
        // would give "12q.p".
        write("auc_" + COMPANY_ID, cryptor.encrypt(new StringBuilder(PACKAGE + COMPANY_ID).reverse().toString(), config));

        List<String> countries = new ArrayList<>(Arrays.asList(COUNTRIES.split(";")));
        // Codes compare as text and the sort is stable, so "7" lands after "692", and countries
        // sharing a code keep their listed order.
        countries.sort(Comparator.comparing(line -> line.substring(line.indexOf('§') + 1)));
        // Joined with CRLF like the config; this key is the package name reversed, without the
        // company ID.
        write("idd", cryptor.encrypt(new StringBuilder(PACKAGE).reverse().toString(), String.join("\r\n", countries)));
    }

    private static String apiString(String xml, String name) {
        // Captures the element's text up to the next "<", so the name must match the attribute
        // exactly, with no other attributes before the ">".
        Matcher matcher = Pattern.compile("<string name=\"" + name + "\">([^<]*)<").matcher(xml);
        // A missing name stops the run before any file is written.
        if (!matcher.find()) throw new IllegalStateException(name + " is not in api.xml");
        return matcher.group(1);
    }

    private static void write(String name, String text) throws Exception {
        // Creates or overwrites the file, but the i folder must already exist.
        Files.write(Paths.get("src/main/assets/i/" + name + ".utba"), text.getBytes(StandardCharsets.UTF_8));
    }
}
