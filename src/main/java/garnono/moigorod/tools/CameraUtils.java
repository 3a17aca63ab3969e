/*
 * Filters camera lists down to entries that carry a moigorod_id, returning new lists and leaving
 * the inputs unchanged.
 */
package garnono.moigorod.tools;

import java.util.ArrayList;

import garnono.moigorod.pojo.CamDetails;
import garnono.moigorod.pojo.FavoriteDetails;

public class CameraUtils {

    public static Integer limit = 20;

    /**
     * Keeps the input order; an empty input gives an empty list, and a null element throws.
     */
    public ArrayList<CamDetails> removeExcessCams(ArrayList<CamDetails> cams) {
        ArrayList<CamDetails> arrayCams = new ArrayList<CamDetails>();
        for (CamDetails cam : cams) {
            if (cam.getMoigorod_id() != null) {
                arrayCams.add(cam);
            }
        }

        return arrayCams;
    }


    /**
     * Applies the same rule to FavoriteDetails entries.
     */
    public ArrayList<FavoriteDetails> removeExcessFavoritesCams(ArrayList<FavoriteDetails> cams) {
        ArrayList<FavoriteDetails> arrayCams = new ArrayList<FavoriteDetails>();
        for (FavoriteDetails cam : cams) {
            if (cam.getMoigorod_id() != null) {
                arrayCams.add(cam);
            }
        }
        return arrayCams;
    }

}
