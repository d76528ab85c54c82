/*
 * Stand-in for the native sky engine (library "skychart"): its object catalog and search. It is not
 * the engine: it holds a small built-in catalog (the Sun, Moon, planets and a few of their moons,
 * bright named stars, Messier and Caldwell objects, the 88 constellations, a few asterisms and
 * meteor showers), to which the comets, asteroids and satellites of the downloaded solar-system data
 * are added (loadSolarSystem), and searches it. The native methods of SkyObject, DeepSky and Planet hand on to
 * the package-private methods below (stubs/jni/skychart.c). An object pointer is its index in the
 * catalog plus one.
 */
package com.norvelin.skysafari;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SkyDatabase {

    /** One catalog object; fixed objects carry J2000 RA/Dec in radians and a distance in parsecs. */
    static final class Obj {
        int file, index, body = -1, primary = -1, size1, size2;
        long catnum, ptr;
        char type;
        String common, con, peak;
        String[] cat;
        double ra, dec, dist = Double.POSITIVE_INFINITY, diameter;
        double[] orbit;  // the elements of a comet, asteroid or satellite of the solar-system data file
        float mag;

        String name() {
            return common.length() > 0 ? common : cat.length > 0 ? cat[0] : "";
        }

        SkyObjectID id() {
            return new SkyObjectID(file, 0, index, catnum, name(), type);
        }
    }

    // the solar-system data file is loaded on a background thread while the chart reads the catalog
    static final List<Obj> OBJS = new CopyOnWriteArrayList<>();

    // Solar system: name, catalog number, type (p planet, m moon), primary body, diameter (km).
    private static final String SOLAR = "Sun,0,p,-1,1392700|Mercury,1,p,-1,4879|Venus,2,p,-1,12104|"
            + "Earth,3,p,-1,12742|Mars,4,p,-1,6779|Jupiter,5,p,-1,139820|Saturn,6,p,-1,116460|"
            + "Uranus,7,p,-1,50724|Neptune,8,p,-1,49244|Pluto,9,p,-1,2377|Moon,301,m,3,3475|"
            + "Io,501,m,5,3643|Europa,502,m,5,3122|Ganymede,503,m,5,5268|Callisto,504,m,5,4821|Titan,606,m,6,5150";

    // Stars: proper name; designation; HR number; RA h:m:s; Dec d:m:s; magnitude; distance (pc);
    // type (1 single, 2 double, 6 variable).
    private static final String STARS = "Sirius;Alpha CMa;2491;6:45:08.9;-16:42:58;-1.46;2.64;2|"
            + "Canopus;Alpha Car;2326;6:23:57.1;-52:41:45;-0.74;95;1|Rigil Kentaurus;Alpha Cen;5459;14:39:36.5;-60:50:02;-0.27;1.34;2|"
            + "Arcturus;Alpha Boo;5340;14:15:39.7;+19:10:57;-0.05;11.3;1|Vega;Alpha Lyr;7001;18:36:56.3;+38:47:01;0.03;7.68;1|"
            + "Capella;Alpha Aur;1708;5:16:41.4;+45:59:53;0.08;13.1;2|Rigel;Beta Ori;1713;5:14:32.3;-8:12:06;0.13;260;2|"
            + "Procyon;Alpha CMi;2943;7:39:18.1;+5:13:30;0.34;3.51;2|Achernar;Alpha Eri;472;1:37:42.8;-57:14:12;0.46;42.8;1|"
            + "Betelgeuse;Alpha Ori;2061;5:55:10.3;+7:24:25;0.50;168;6|Hadar;Beta Cen;5267;14:03:49.4;-60:22:23;0.61;120;2|"
            + "Altair;Alpha Aql;7557;19:50:47.0;+8:52:06;0.76;5.13;1|Acrux;Alpha Cru;4730;12:26:35.9;-63:05:57;0.76;99;2|"
            + "Aldebaran;Alpha Tau;1457;4:35:55.2;+16:30:33;0.86;20;1|Antares;Alpha Sco;6134;16:29:24.5;-26:25:55;0.96;170;6|"
            + "Spica;Alpha Vir;5056;13:25:11.6;-11:09:41;0.97;77;1|Pollux;Beta Gem;2990;7:45:18.9;+28:01:34;1.14;10.3;1|"
            + "Fomalhaut;Alpha PsA;8728;22:57:39.0;-29:37:20;1.16;7.7;1|Deneb;Alpha Cyg;7924;20:41:25.9;+45:16:49;1.25;800;1|"
            + "Mimosa;Beta Cru;4853;12:47:43.3;-59:41:19;1.25;85;1|Regulus;Alpha Leo;3982;10:08:22.3;+11:58:02;1.35;24;2|"
            + "Adhara;Epsilon CMa;2618;6:58:37.5;-28:58:20;1.50;125;1|Castor;Alpha Gem;2891;7:34:36.0;+31:53:18;1.58;15.6;2|"
            + "Shaula;Lambda Sco;6527;17:33:36.5;-37:06:14;1.62;175;1|Gacrux;Gamma Cru;4763;12:31:09.9;-57:06:48;1.63;27;1|"
            + "Bellatrix;Gamma Ori;1790;5:25:07.9;+6:20:59;1.64;77;1|Elnath;Beta Tau;1791;5:26:17.5;+28:36:27;1.65;41;1|"
            + "Miaplacidus;Beta Car;3685;9:13:12.0;-69:43:02;1.67;35;1|Alnilam;Epsilon Ori;1903;5:36:12.8;-1:12:07;1.69;600;1|"
            + "Alnair;Alpha Gru;8425;22:08:14.0;-46:57:40;1.74;31;1|Alnitak;Zeta Ori;1948;5:40:45.5;-1:56:34;1.77;226;2|"
            + "Alioth;Epsilon UMa;4905;12:54:01.7;+55:57:35;1.77;25;1|Dubhe;Alpha UMa;4301;11:03:43.7;+61:45:03;1.79;38;2|"
            + "Mirfak;Alpha Per;1017;3:24:19.4;+49:51:40;1.79;155;1|Wezen;Delta CMa;2693;7:08:23.5;-26:23:36;1.83;490;1|"
            + "Alkaid;Eta UMa;5191;13:47:32.4;+49:18:48;1.86;32;1|Polaris;Alpha UMi;424;2:31:49.1;+89:15:51;1.98;133;2|"
            + "Hamal;Alpha Ari;617;2:07:10.4;+23:27:45;2.00;20;1|Nunki;Sigma Sgr;7121;18:55:15.9;-26:17:48;2.05;69;1|"
            + "Alpheratz;Alpha And;15;0:08:23.3;+29:05:26;2.06;30;2|Kochab;Beta UMi;5563;14:50:42.3;+74:09:20;2.08;40;1|"
            + "Rasalhague;Alpha Oph;6556;17:34:56.1;+12:33:36;2.08;15;2|Saiph;Kappa Ori;2004;5:47:45.4;-9:40:11;2.09;200;1|"
            + "Algol;Beta Per;936;3:08:10.1;+40:57:20;2.12;28;6|Denebola;Beta Leo;4534;11:49:03.6;+14:34:19;2.14;11;1|"
            + "Mizar;Zeta UMa;5054;13:23:55.5;+54:55:31;2.23;26;2|Alphecca;Alpha CrB;5793;15:34:41.3;+26:42:53;2.23;23;6|"
            + "Sadr;Gamma Cyg;7796;20:22:13.7;+40:15:24;2.23;560;1|Mintaka;Delta Ori;1852;5:32:00.4;-0:17:57;2.23;380;2|"
            + "Eltanin;Gamma Dra;6705;17:56:36.4;+51:29:20;2.24;47;1|Schedar;Alpha Cas;168;0:40:30.4;+56:32:14;2.24;70;1|"
            + "Merak;Beta UMa;4295;11:01:50.5;+56:22:57;2.37;25;1|Phecda;Gamma UMa;4554;11:53:49.8;+53:41:41;2.44;26;1|"
            + "Markab;Alpha Peg;8781;23:04:45.7;+15:12:19;2.49;40;1|Mira;Omicron Cet;681;2:19:20.8;-2:58:37;3.04;90;6|"
            + "Albireo;Beta Cyg;7417;19:30:43.3;+27:57:35;3.08;130;2|Megrez;Delta UMa;4660;12:15:25.6;+57:01:57;3.31;25;1|"
            + "Tau Ceti;Tau Cet;509;1:44:04.1;-15:56:15;3.50;3.65;1|Ran;Epsilon Eri;1084;3:32:55.8;-9:27:30;3.73;3.22;1|"
            + "61 Cygni;61 Cyg;8085;21:06:53.9;+38:44:58;5.20;3.49;2";

    // Deep sky: M or C number; common name; NGC designation; type; RA h:m; Dec d:m; magnitude;
    // size (arcmin, major and minor); constellation; distance (pc).
    private static final String DEEP = "M1;Crab Nebula;NGC 1952;bn;5:34.5;+22:01;8.4;6;4;Tau;2000|"
            + "M2;;NGC 7089;gc;21:33.5;-0:49;6.5;16;16;Aqr;11500|M3;;NGC 5272;gc;13:42.2;+28:23;6.2;18;18;CVn;10200|"
            + "M4;;NGC 6121;gc;16:23.6;-26:32;5.6;36;36;Sco;2200|M5;;NGC 5904;gc;15:18.6;+2:05;5.6;23;23;Ser;7500|"
            + "M6;Butterfly Cluster;NGC 6405;oc;17:40.1;-32:13;4.2;25;25;Sco;490|M7;Ptolemy Cluster;NGC 6475;oc;17:53.9;-34:49;3.3;80;80;Sco;300|"
            + "M8;Lagoon Nebula;NGC 6523;bn;18:03.8;-24:23;6.0;90;40;Sgr;1250|M11;Wild Duck Cluster;NGC 6705;oc;18:51.1;-6:16;5.8;14;14;Sct;1900|"
            + "M13;Hercules Cluster;NGC 6205;gc;16:41.7;+36:28;5.8;20;20;Her;6800|M15;;NGC 7078;gc;21:30.0;+12:10;6.2;18;18;Peg;10400|"
            + "M16;Eagle Nebula;NGC 6611;bn;18:18.8;-13:47;6.0;35;28;Ser;2000|M17;Omega Nebula;NGC 6618;bn;18:20.8;-16:11;6.0;46;37;Sgr;1600|"
            + "M20;Trifid Nebula;NGC 6514;bn;18:02.6;-23:02;6.3;28;28;Sgr;1500|M22;;NGC 6656;gc;18:36.4;-23:54;5.1;32;32;Sgr;3200|"
            + "M27;Dumbbell Nebula;NGC 6853;pn;19:59.6;+22:43;7.5;8;5.7;Vul;380|M31;Andromeda Galaxy;NGC 224;sg;0:42.7;+41:16;3.4;190;60;And;778000|"
            + "M32;;NGC 221;eg;0:42.7;+40:52;8.1;8;6;And;763000|M33;Triangulum Galaxy;NGC 598;sg;1:33.9;+30:39;5.7;70;40;Tri;840000|"
            + "M35;;NGC 2168;oc;6:08.9;+24:20;5.1;28;28;Gem;850|M42;Orion Nebula;NGC 1976;bn;5:35.4;-5:27;4.0;85;60;Ori;412|"
            + "M44;Beehive Cluster;NGC 2632;oc;8:40.1;+19:59;3.7;95;95;Cnc;187|M45;Pleiades;;oc;3:47.0;+24:07;1.6;110;110;Tau;136|"
            + "M51;Whirlpool Galaxy;NGC 5194;sg;13:29.9;+47:12;8.4;11;7;CVn;8600000|M57;Ring Nebula;NGC 6720;pn;18:53.6;+33:02;8.8;1.4;1;Lyr;790|"
            + "M63;Sunflower Galaxy;NGC 5055;sg;13:15.8;+42:02;8.6;12;7.5;CVn;9000000|M64;Black Eye Galaxy;NGC 4826;sg;12:56.7;+21:41;8.5;10;5;Com;5300000|"
            + "M81;Bode's Galaxy;NGC 3031;sg;9:55.6;+69:04;6.9;27;14;UMa;3600000|M82;Cigar Galaxy;NGC 3034;ig;9:55.8;+69:41;8.4;11;4.6;UMa;3500000|"
            + "M83;Southern Pinwheel Galaxy;NGC 5236;sg;13:37.0;-29:52;7.5;13;12;Hya;4600000|M87;Virgo A;NGC 4486;eg;12:30.8;+12:23;8.6;8;6;Vir;16400000|"
            + "M97;Owl Nebula;NGC 3587;pn;11:14.8;+55:01;9.9;3.4;3.3;UMa;620|M101;Pinwheel Galaxy;NGC 5457;sg;14:03.2;+54:21;7.9;29;27;UMa;6400000|"
            + "M104;Sombrero Galaxy;NGC 4594;sg;12:40.0;-11:37;8.0;9;4;Vir;9500000|M110;;NGC 205;eg;0:40.4;+41:41;8.5;22;11;And;820000|"
            + "C14;Double Cluster;NGC 869;oc;2:20.0;+57:08;4.3;60;30;Per;2300|C20;North America Nebula;NGC 7000;bn;20:58.8;+44:20;4.0;120;100;Cyg;800|"
            + "C33;East Veil Nebula;NGC 6992;bn;20:56.4;+31:43;7.0;60;8;Cyg;730|C38;Needle Galaxy;NGC 4565;sg;12:36.3;+25:59;9.6;16;3;Com;12000000|"
            + "C39;Eskimo Nebula;NGC 2392;pn;7:29.2;+20:55;9.2;0.7;0.7;Gem;1500|C41;Hyades;;oc;4:27.0;+16:00;0.5;330;330;Tau;47|"
            + "C55;Saturn Nebula;NGC 7009;pn;21:04.2;-11:22;8.0;0.6;0.4;Aqr;1400|C63;Helix Nebula;NGC 7293;pn;22:29.6;-20:48;7.3;16;16;Aqr;200|"
            + "C65;Sculptor Galaxy;NGC 253;sg;0:47.6;-25:17;7.1;28;7;Scl;3500000|C77;Centaurus A;NGC 5128;g;13:25.5;-43:01;6.8;18;14;Cen;3800000|"
            + "C80;Omega Centauri;NGC 5139;gc;13:26.8;-47:29;3.7;36;36;Cen;5200|C92;Eta Carinae Nebula;NGC 3372;bn;10:43.8;-59:52;3.0;120;120;Car;2300|"
            + "C94;Jewel Box;NGC 4755;oc;12:53.6;-60:20;4.2;10;10;Cru;1960|C106;47 Tucanae;NGC 104;gc;0:24.1;-72:05;4.0;31;31;Tuc;4500";
    private static final String[] DEEP_TYPES = {"oc", "gc", "bn", "pn", "sg", "eg", "ig", "g"};

    // Constellations: abbreviation, name, centre RA (hours), centre Dec (degrees).
    static final String CONS = "And,Andromeda,0.81,37.4|Ant,Antlia,10.27,-32.5|Aps,Apus,16.14,-75.3|Aqr,Aquarius,22.29,-10.8|"
            + "Aql,Aquila,19.67,3.4|Ara,Ara,17.37,-56.6|Ari,Aries,2.64,20.8|Aur,Auriga,6.07,42.0|Boo,Bootes,14.71,31.2|"
            + "Cae,Caelum,4.70,-38.0|Cam,Camelopardalis,8.86,69.4|Cnc,Cancer,8.65,19.8|CVn,Canes Venatici,13.12,40.1|"
            + "CMa,Canis Major,6.83,-22.1|CMi,Canis Minor,7.65,6.4|Cap,Capricornus,21.05,-18.0|Car,Carina,8.70,-63.2|"
            + "Cas,Cassiopeia,1.32,62.2|Cen,Centaurus,13.07,-47.3|Cep,Cepheus,2.54,71.0|Cet,Cetus,1.67,-7.2|"
            + "Cha,Chamaeleon,10.69,-79.2|Cir,Circinus,14.57,-63.0|Col,Columba,5.86,-35.1|Com,Coma Berenices,12.79,23.3|"
            + "CrA,Corona Australis,18.65,-41.1|CrB,Corona Borealis,15.84,32.6|Crv,Corvus,12.44,-18.4|Crt,Crater,11.39,-15.9|"
            + "Cru,Crux,12.45,-60.2|Cyg,Cygnus,20.59,44.5|Del,Delphinus,20.69,11.7|Dor,Dorado,5.24,-59.4|Dra,Draco,15.14,67.0|"
            + "Equ,Equuleus,21.19,7.8|Eri,Eridanus,3.30,-28.8|For,Fornax,2.80,-31.6|Gem,Gemini,7.07,22.6|Gru,Grus,22.46,-46.4|"
            + "Her,Hercules,17.39,27.5|Hor,Horologium,3.28,-53.3|Hya,Hydra,11.61,-14.5|Hyi,Hydrus,2.34,-69.9|"
            + "Ind,Indus,21.97,-59.7|Lac,Lacerta,22.46,46.0|Leo,Leo,10.67,13.1|LMi,Leo Minor,10.25,32.1|Lep,Lepus,5.57,-19.0|"
            + "Lib,Libra,15.20,-15.2|Lup,Lupus,15.22,-42.7|Lyn,Lynx,7.99,47.5|Lyr,Lyra,18.85,36.7|Men,Mensa,5.42,-77.5|"
            + "Mic,Microscopium,20.96,-36.3|Mon,Monoceros,7.06,0.3|Mus,Musca,12.59,-70.2|Nor,Norma,15.90,-51.4|"
            + "Oct,Octans,23.0,-82.2|Oph,Ophiuchus,17.39,-7.9|Ori,Orion,5.58,5.9|Pav,Pavo,19.61,-65.8|Peg,Pegasus,22.70,19.5|"
            + "Per,Perseus,3.18,45.0|Phe,Phoenix,0.93,-48.6|Pic,Pictor,5.71,-53.5|Psc,Pisces,0.48,13.7|"
            + "PsA,Piscis Austrinus,22.28,-30.6|Pup,Puppis,7.25,-31.2|Pyx,Pyxis,8.95,-27.4|Ret,Reticulum,3.92,-60.0|"
            + "Sge,Sagitta,19.65,18.9|Sgr,Sagittarius,19.10,-28.5|Sco,Scorpius,16.89,-27.0|Scl,Sculptor,0.44,-32.1|"
            + "Sct,Scutum,18.67,-9.9|Ser,Serpens,16.95,6.1|Sex,Sextans,10.27,-2.6|Tau,Taurus,4.70,14.9|"
            + "Tel,Telescopium,19.33,-51.0|Tri,Triangulum,2.18,31.5|TrA,Triangulum Australe,16.08,-65.4|"
            + "Tuc,Tucana,23.78,-65.8|UMa,Ursa Major,11.31,50.7|UMi,Ursa Minor,15.0,77.7|Vel,Vela,9.58,-47.2|"
            + "Vir,Virgo,13.41,-4.2|Vol,Volans,7.80,-69.8|Vul,Vulpecula,20.23,24.4";

    // Asterisms (a) and meteor showers (s, with the date of their peak): name, RA (hours), Dec
    // (degrees), constellation.
    private static final String OTHER = "a,Big Dipper,11.8,56,UMa|a,Little Dipper,15.5,78,UMi|a,Summer Triangle,19.6,30,Cyg|"
            + "a,Winter Hexagon,6.5,10,Gem|a,Orion's Belt,5.6,-1.2,Ori|a,Great Square of Pegasus,23.3,22,Peg|"
            + "a,Teapot,18.7,-29,Sgr|a,Northern Cross,20.5,40,Cyg|a,Sickle,10.4,20,Leo|a,Keystone,17.0,33,Her|"
            + "a,Coathanger,19.4,20.1,Vul|s,Quadrantids,15.33,49.5,Boo,Jan 4|s,Lyrids,18.07,34,Lyr,Apr 22|"
            + "s,Eta Aquariids,22.33,-1,Aqr,May 6|s,Delta Aquariids,22.67,-16,Aqr,Jul 30|s,Perseids,3.2,58,Per,Aug 12|"
            + "s,Draconids,17.47,54,Dra,Oct 8|s,Orionids,6.33,16,Ori,Oct 21|s,Leonids,10.27,22,Leo,Nov 17|"
            + "s,Geminids,7.47,33,Gem,Dec 14|s,Ursids,14.47,76,UMi,Dec 22";

    static {
        char[] deepTypes = {SkyObject.TYPE_OPEN_CLUSTER, SkyObject.TYPE_GLOBULAR_CLUSTER, SkyObject.TYPE_BRIGHT_NEBULA,
                SkyObject.TYPE_PLANETARY_NEBULA, SkyObject.TYPE_SPIRAL_GALAXY, SkyObject.TYPE_ELLIPTICAL_GALAXY,
                SkyObject.TYPE_IRREGULAR_GALAXY, SkyObject.TYPE_GALAXY};
        String[] r;
        int i = 0;
        for (String s : SOLAR.split("\\|")) {
            r = s.split(",");
            Obj o = add(1, i, r[2].equals("p") ? SkyObject.TYPE_PLANET : SkyObject.TYPE_MOON, r[0], "",
                    Long.parseLong(r[1]), 0, 0, Float.NaN);
            o.body = i++;  // Sun 0, planets 1-9, Moon 10, moons 11-15
            o.primary = Integer.parseInt(r[3]);
            o.diameter = Double.parseDouble(r[4]);
        }
        i = 0;
        for (String s : STARS.split("\\|")) {
            r = s.split(";");
            Obj o = add(2, i++, (char) (r[7].charAt(0) - '0'), r[0], r[1] + ",HR " + r[2], Long.parseLong(r[2]),
                    sexagesimal(r[3]) * 15, sexagesimal(r[4]), Float.parseFloat(r[5]));
            o.dist = Double.parseDouble(r[6]);
            o.con = r[1].substring(r[1].length() - 3);
        }
        i = 0;
        for (String s : DEEP.split("\\|")) {
            r = s.split(";");
            long n = Long.parseLong(r[0].substring(1));
            Obj o = add(4, i++, deepTypes[Arrays.asList(DEEP_TYPES).indexOf(r[3])], r[1],
                    r[0].charAt(0) + " " + n + (r[2].isEmpty() ? "" : "," + r[2]),
                    r[0].charAt(0) == 'M' ? SkyData.MESSIER_NUM(n) : SkyData.CALDWELL_NUM(n),
                    sexagesimal(r[4]) * 15, sexagesimal(r[5]), Float.parseFloat(r[6]));
            o.size1 = (int) Math.round(Double.parseDouble(r[7]) * 60);
            o.size2 = (int) Math.round(Double.parseDouble(r[8]) * 60);
            o.con = r[9];
            o.dist = Double.parseDouble(r[10]);
        }
        i = 0;
        for (String s : CONS.split("\\|")) {
            r = s.split(",");
            add(5, i++, SkyObject.TYPE_CONSTELLATION, r[1], r[0], 0, Double.parseDouble(r[2]) * 15,
                    Double.parseDouble(r[3]), Float.NaN).con = r[0];
        }
        for (String s : OTHER.split("\\|")) {
            r = s.split(",");
            Obj o = add(5, i++, r[0].equals("a") ? SkyObject.TYPE_ASTERISM : SkyObject.TYPE_METEOR_SHOWER, r[1], "", 0,
                    Double.parseDouble(r[2]) * 15, Double.parseDouble(r[3]), Float.NaN);
            o.con = r[4];
            o.peak = r.length > 5 ? r[5] : null;
        }
        // the solar-system data of an earlier download, which ElementsDownloader keeps in SkyData
        File kept = MyApplication.getAppContext() == null ? null
                : new File(MyApplication.getAppContext().getExternalFilesDir(null), "SkyData/SolarSystem.skydat");
        try {
            if (kept != null && kept.exists())
                loadSolarSystem(kept.getPath());
        } catch (IOException e) {
            System.err.println("SkyDatabase: can't load " + kept + ": " + e);
        }
    }

    /** "h:m:s" or "d:m" text to hours or degrees. */
    private static double sexagesimal(String s) {
        String[] p = s.split(":");
        double v = 0;
        for (int k = p.length - 1; k >= 0; k--)
            v = Math.abs(Double.parseDouble(p[k])) + v / 60;
        return s.startsWith("-") ? -v : v;
    }

    private static Obj add(int file, int index, char type, String common, String cat, long catnum, double raDeg,
            double decDeg, float mag) {
        Obj o = new Obj();
        o.file = file;
        o.index = index;
        o.type = type;
        o.common = common;
        o.cat = cat.isEmpty() ? new String[0] : cat.split(",");
        o.catnum = catnum;
        o.ra = Math.toRadians(raDeg);
        o.dec = Math.toRadians(decDeg);
        o.mag = mag;
        OBJS.add(o);
        o.ptr = OBJS.size();
        return o;
    }

    /**
     * Replaces the comets, asteroids and satellites with those of a solar-system data file and
     * returns their number. The file is plain text, one object a line, its fields separated by
     * commas; a line starting with # is a comment.
     * - c (comet) or a (asteroid), name, number, date of perihelion (Julian), perihelion distance
     *   (AU), eccentricity (below 1), inclination, argument of perihelion, longitude of the
     *   ascending node (degrees, J2000 ecliptic), H and K of the magnitude H + 5 log(distance) +
     *   K log(distance from the Sun);
     * - s (Earth satellite), name, number, epoch (Julian), inclination, right ascension of the
     *   ascending node, eccentricity, argument of perigee, mean anomaly (degrees, equator of date),
     *   mean motion (revolutions a day), magnitude at 1000 km.
     */
    static int loadSolarSystem(String path) throws IOException {
        ArrayList<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            for (String line; (line = in.readLine()) != null; )
                if (!line.trim().isEmpty() && !line.startsWith("#"))
                    rows.add(line.trim().split("\\s*,\\s*"));
        }
        double[][] orbits = new double[rows.size()][8];
        long[] numbers = new long[rows.size()];
        for (int k = 0; k < rows.size(); k++) {
            String[] r = rows.get(k);
            if (r.length != 11 || !r[0].matches("[cas]"))
                throw new IOException("not an object: " + String.join(",", r));
            numbers[k] = Long.parseLong(r[2]);
            for (int j = 0; j < 8; j++)
                orbits[k][j] = Double.parseDouble(r[j + 3]);
        }
        for (Obj o : OBJS)
            if (o.orbit != null)
                OBJS.remove(o);
        int index = SOLAR.split("\\|").length;  // after the built-in bodies
        for (int k = 0; k < rows.size(); k++) {
            String[] r = rows.get(k);
            char type = r[0].equals("c") ? SkyObject.TYPE_COMET : r[0].equals("a") ? SkyObject.TYPE_ASTEROID : SkyObject.TYPE_SATELLITE;
            Obj o = add(1, index + k, type, r[1], "", numbers[k], 0, 0, Float.NaN);
            o.orbit = orbits[k];
            o.primary = type == SkyObject.TYPE_SATELLITE ? 3 : 0;
        }
        return rows.size();
    }

    static Obj get(SkyObjectID id) {
        if (id != null && id.region == 0)
            for (Obj o : OBJS)
                if (o.file == id.file && o.index == id.index)
                    return o;
        return null;
    }

    static Obj obj(long ptr) {
        return ptr > 0 && ptr <= OBJS.size() ? OBJS.get((int) ptr - 1) : null;
    }

    static Obj body(int number) {
        for (Obj o : OBJS)
            if (o.file == 1 && o.body == number)
                return o;
        return null;
    }

    static <T extends SkyObject> T wrap(Obj o, T w) {
        if (o == null)
            return null;
        w.cSkyObjectPtr = o.ptr;
        w.buffered = true;  // the catalog object outlives every wrapper
        return w;
    }

    static SkyObject wrap(Obj o) {
        return o == null ? null : o.file == 1 ? wrap(o, new Planet()) : o.file == 4 ? wrap(o, new DeepSky()) : wrap(o, new SkyObject());
    }

    // ---- search filters (global state) ----

    private static char minType, maxType;
    private static float minMag, maxMag;
    private static double minAlt, maxAlt, minDist, maxDist;
    private static String properName;
    private static long catalogNumber;

    static {
        clearAllFilters();
    }

    public static void clearAllFilters() {
        minType = 0;
        maxType = Character.MAX_VALUE;
        minMag = Float.NEGATIVE_INFINITY;
        maxMag = Float.POSITIVE_INFINITY;
        minAlt = minDist = Double.NEGATIVE_INFINITY;
        maxAlt = maxDist = Double.POSITIVE_INFINITY;
        properName = null;
        catalogNumber = 0;
    }

    /** The built-in catalog holds each object once. */
    public static void setFindDuplicates(boolean b) {
    }

    public static void setTypeFilter(char min, char max) {
        minType = min;
        maxType = max;
    }

    /** Every object of the built-in catalog lies in region 0, the only one the app asks for. */
    public static void setRegionFilter(int min, int max) {
    }

    public static void setMagnitudeFilter(float min, float max) {
        minMag = min;
        maxMag = max;
    }

    public static void setAltitudeFilter(double min, double max) {
        minAlt = min;
        maxAlt = max;
    }

    public static void setDistanceFilter(double min, double max) {
        minDist = min;
        maxDist = max;
    }

    /** The app asks only for objects with a common name ("") or for all (null). */
    public static void setFindProperName(String name) {
        properName = name;
    }

    /** A whole catalog (SkyData.MESSIER_NUM(0) or CALDWELL_NUM(0)), or 0 for any. */
    public static void setFindCatalogNumber(long catnum) {
        catalogNumber = catnum;
    }

    /** Whether an object passes every filter; the Earth, our home, is never found. */
    static boolean passes(Obj o) {
        if (o.type < minType || o.type > maxType || o.body == 3 || properName != null && o.common.isEmpty())
            return false;
        if (catalogNumber != 0 && (o.catnum <= catalogNumber || o.catnum > catalogNumber + 1000))
            return false;
        if (minMag != Float.NEGATIVE_INFINITY || maxMag != Float.POSITIVE_INFINITY) {
            double m = SkyChart.magnitude(o);
            if (!(m >= minMag && m <= maxMag))
                return false;
        }
        if (!(o.dist >= minDist && o.dist <= maxDist))
            return false;
        if (minAlt != Double.NEGATIVE_INFINITY || maxAlt != Double.POSITIVE_INFINITY) {
            double alt = SkyChart.horizon(o, SkyChart.getJulianDate())[1];
            return alt >= minAlt && alt <= maxAlt;
        }
        return true;
    }

    /** Lower case, letters and digits only: "M 31" and "m31" are the same name. */
    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{Nd}]", "");
    }

    static int fill(ArrayList<Obj> found, SkyObjectID[] out, int max) {
        int n = Math.min(Math.min(found.size(), max), out.length);
        for (int i = 0; i < n; i++)
            out[i] = found.get(i).id();
        return n;
    }

    static int find(int file, String name, long catnum, SkyObjectID[] out, int max) {
        ArrayList<Obj> found = new ArrayList<>();
        for (Obj o : OBJS)
            if (o.file == file && passes(o) && (catnum == 0 || o.catnum == catnum)
                    && (name == null || !o.common.isEmpty()))  // the app asks only for named objects ("")
                found.add(o);
        return fill(found, out, max);
    }

    /** Names and designations that equal the text; failing that, those that begin with it. */
    public static int findSkyObjects(String search, SkyObjectID[] out, int max) {
        String s = norm(search);
        ArrayList<Obj> exact = new ArrayList<>(), prefix = new ArrayList<>();
        if (!s.isEmpty())
            for (Obj o : OBJS) {
                if (!passes(o))
                    continue;
                boolean e = norm(o.common).equals(s), p = norm(o.common).startsWith(s);
                for (String c : o.cat) {
                    e |= norm(c).equals(s);
                    p |= norm(c).startsWith(s);
                }
                if (e)
                    exact.add(o);
                else if (p)
                    prefix.add(o);
            }
        return fill(exact.isEmpty() ? prefix : exact, out, max);
    }

    public static int findSkyObjectsInFile(int file, SkyObjectID[] out, int max) {
        return find(file, null, 0, out, max);
    }

    public static int findSkyObjectsWithCatalogNumber(long catnum, int file, SkyObjectID[] out, int max) {
        return find(file, null, catnum, out, max);
    }

    public static int findSkyObjectsWithProperName(String name, int file, SkyObjectID[] out, int max) {
        return find(file, name, 0, out, max);
    }

    /**
     * The Moon, planets and deep-sky objects (brighter than magnitude 6, 8 or 10 for levels 1 to 3)
     * that stand at least 30 degrees high two hours after sunset on the chart's date.
     */
    public static int getTonightsBest(long chartPtr, SkyObjectID[] out, int max, int level) {
        double jd = SkyChart.getJulianDate(), set = SkyChart.riseSet(body(0), jd, 1, Math.toRadians(-0.8333));
        if (!Double.isInfinite(set))
            jd = set + 2.0 / 24;
        ArrayList<Obj> found = new ArrayList<>();
        for (Obj o : OBJS)
            if ((o.file == 1 && o.body > 0 && o.body != 3 && o.body <= 10 && SkyChart.magnitude(o) < 6 || o.file == 4
                    && o.mag <= 4 + 2 * level) && SkyChart.horizon(o, jd)[1] >= Math.toRadians(30))
                found.add(o);
        return fill(found, out, max);
    }

    public static SkyObject getSkyObject(SkyObjectID id) {
        return wrap(get(id));
    }

    public static Planet getPlanet(int number, long chartPtr) {
        return wrap(body(number), new Planet());
    }

    /** The built-in catalog has no surface features. */
    public static Planet getFeaturePlanet(long featurePtr) {
        return null;
    }

    /** The constellation whose centre lies nearest the direction. */
    public static String getConstellationNameAt(XYZ v) {
        Obj best = null;
        double bestDot = -2, len = Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        for (Obj o : OBJS)
            if (o.type == SkyObject.TYPE_CONSTELLATION) {
                double d = (Math.cos(o.dec) * (Math.cos(o.ra) * v.x + Math.sin(o.ra) * v.y) + Math.sin(o.dec) * v.z) / len;
                if (d > bestDot) {
                    bestDot = d;
                    best = o;
                }
            }
        return best == null || len == 0 ? null : best.common;
    }

    static String constellationName(String abbreviation) {
        for (Obj o : OBJS)
            if (o.type == SkyObject.TYPE_CONSTELLATION && o.con.equals(abbreviation))
                return o.common;
        return "";
    }

    public static boolean readSkyObjectIDFromCSettings(SkyObjectID id, long settings) {
        long file = CSettings.getValue(settings, "File", 0, -1);
        if (file == -1)
            return false;
        id.file = file;
        id.region = CSettings.getValue(settings, "Region", 0, 0);
        id.index = CSettings.getValue(settings, "Index", 0, -1);
        id.catnum = Long.parseLong(CSettings.getValue(settings, "CatalogNumber", 0, "0"));
        id.name = CSettings.getValue(settings, "Name", 0, "");
        id.type = (char) CSettings.getValue(settings, "Type", 0, 0);
        // Objects are found again by name if the catalog no longer holds them at the same index.
        Obj o = get(id);
        if ((o == null || !o.name().equals(id.name)) && !id.name.isEmpty())
            for (Obj c : OBJS)
                if (c.file == file && c.name().equals(id.name)) {
                    id.index = c.index;
                    id.region = 0;
                    break;
                }
        return true;
    }

    public static long writeSkyObjectIDToCSettings(SkyObjectID id) {
        long node = CSettings.createCSettings("File", Long.toString(id.file));
        if (node != 0) {
            CSettings.addValue(node, "Region", (int) id.region);
            CSettings.addValue(node, "Index", (int) id.index);
            CSettings.addValue(node, "CatalogNumber", Long.toString(id.catnum));
            CSettings.addValue(node, "Name", id.name == null ? "" : id.name);
            CSettings.addValue(node, "Type", (int) id.type);
        }
        return node;
    }

    /** Data files 8 and 9 (the purchasable catalogs) are not part of the built-in catalog. */
    public static void closeSkyDataFile(int file) {
    }

    // ---- targets of the native methods (stubs/jni/skychart.c) ----

    static DeepSky deepSky(long p) {
        Obj o = obj(p);
        return o != null && o.file == 4 ? wrap(o, new DeepSky()) : null;
    }

    static Planet planet(long p) {
        Obj o = obj(p);
        return o != null && o.file == 1 ? wrap(o, new Planet()) : null;
    }

    static PlanetFeature planetFeature(long p) {
        return null;
    }

    static int names(long p, String[] out, int max) {
        Obj o = obj(p);
        int n = 0;
        if (o != null) {
            if (!o.common.isEmpty() && n < Math.min(max, out.length))
                out[n++] = o.common;
            for (String c : o.cat)
                if (n < Math.min(max, out.length))
                    out[n++] = c;
        }
        return n;
    }

    static String nameForObject(long chartPtr, SkyObjectID id, int style) {
        Obj o = get(id);
        if (o == null)
            return id == null || id.name == null ? "" : id.name;
        String common = o.common, catalog = o.cat.length > 0 ? o.cat[0] : "";
        boolean catalogFirst = style == SkyObject.kObjectNameStyleCatalogThenCommon || style == SkyObject.kObjectNameStyleCatalogOnly;
        if (catalogFirst ? catalog.isEmpty() : common.isEmpty())
            return catalogFirst ? common : catalog;
        return catalogFirst ? catalog : common;
    }

    static void direction(long p, MutableDouble x, MutableDouble y, MutableDouble z) {
        Obj o = obj(p);
        if (o != null) {
            double[] v = SkyChart.position(o, SkyChart.getJulianDate());
            x.value = v[0];
            y.value = v[1];
            z.value = v[2];
        }
    }

    static String name(long p) {
        Obj o = obj(p);
        return o == null ? "" : o.name();
    }

    /** Distance in parsecs. */
    static double distance(long p) {
        Obj o = obj(p);
        return o == null ? Double.POSITIVE_INFINITY : o.file == 1 ? SkyChart.position(o, SkyChart.getJulianDate())[3] / 206264.806 : o.dist;
    }

    static char type(long p) {
        Obj o = obj(p);
        return o == null ? SkyObject.TYPE_UNKNOWN : o.type;
    }

    private static final String TYPE_NAMES = "\001Star|\002Double Star|\003Binary Star|\004Double Variable Star|"
            + "\005Binary Variable Star|\006Variable Star|\013Open Cluster|\014Globular Cluster|\015Bright Nebula|"
            + "\016Dark Nebula|\017Planetary Nebula|\020Galaxy|\021Spiral Galaxy|\022Elliptical Galaxy|"
            + "\023Irregular Galaxy|\036Planet|\037Moon|\041Asteroid|\"Comet|\043Satellite|(Constellation|"
            + ")Asterism|*Meteor Shower";

    static String typeName(long p) {
        Obj o = obj(p);
        if (o == null)
            return "";
        if (o.body == 0)
            return "Star";
        for (String s : TYPE_NAMES.split("\\|"))
            if (s.charAt(0) == o.type)
                return s.substring(1);
        return "Object";
    }

    /** Major (which 1) or minor axis in arcseconds. */
    static int size(long p, int which) {
        Obj o = obj(p);
        return o == null ? 0 : which == 1 ? o.size1 : o.size2;
    }

    /** Planet values: 0 angular diameter (radians), 2 distance (AU), 3 number. */
    static double planetValue(long p, int what) {
        Obj o = obj(p);
        if (o == null)
            return 0;
        double au = SkyChart.position(o, SkyChart.getJulianDate())[3];
        switch (what) {
            case 0: return 2 * Math.asin(Math.min(1, o.diameter / 2 / (au * 149597870.7)));
            case 2: return au;
            default: return o.catnum;
        }
    }
}
