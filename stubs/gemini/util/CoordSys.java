// Stand-in for gemini.util.CoordSys (not served by any registry): the codes of the coordinate
// system names. Only the member the project calls.
package gemini.util;

public class CoordSys {
    /**
     * @return 0 for FK5 (J2000), 1 for FK4 (B1950), 3 for galactic, -1 for a name not known
     * here (such as ecliptic or Sloan)
     */
    public static int getSystem(String name) {
        String s = name.trim().toUpperCase();
        if (s.startsWith("FK5") || s.startsWith("J2000"))
            return 0;
        if (s.startsWith("FK4") || s.startsWith("B1950"))
            return 1;
        if (s.startsWith("GAL"))
            return 3;
        return -1;
    }
}
