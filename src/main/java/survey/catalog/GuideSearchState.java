/*
 * Holds progress flags for a set of guide-star searches, each starting false. resetAll clears
 * every element. allFound and finishedPositioningAll return true only when the relevant flag is
 * set on every element, so both return true for an empty array.
 */
package survey.catalog;

public class GuideSearchState {
    public boolean searched = false;
    public boolean found = false;
    public boolean backtrack = false;
    public boolean finishedPositioning = false; // after all shift-search types have been run


    public GuideSearchState() {
    }


    public void reset() {
        searched = false;
        found = false;
        backtrack = false;
        finishedPositioning = false;
    }

    public static void resetAll(GuideSearchState[] guideSearchStates) {
        for (int i = 0; i < guideSearchStates.length; i++) {
            guideSearchStates[i].reset();
        }
    }

    public static boolean allFound(GuideSearchState[] guideSearchStates) {
        for (int i = 0; i < guideSearchStates.length; i++) {
            if (guideSearchStates[i].found == false) {
                return false;
            }
        }

        return true;
    }

    public static boolean finishedPositioningAll(GuideSearchState[] guideSearchStates) {
        for (int i = 0; i < guideSearchStates.length; i++) {
            if (guideSearchStates[i].finishedPositioning == false) {
                return false;
            }
        }

        return true;
    }
}
