/*
 * Orders user, favorite and recent entries by the full name of the user each one refers to. It
 * compares with a collator for the China locale, so order follows that locale's collation rules
 * rather than raw character codes. getAlphaKey picks the name and compare places entries without a
 * readable name ahead of the rest.
 */
package com.telratia.itzme.service;

import com.telratia.itzme.data.model.FavoriteModel;
import com.telratia.itzme.data.model.RecentModel;
import com.telratia.itzme.data.model.UserModel;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

@SuppressWarnings("rawtypes")
public class AlphaComparator implements Comparator {
    private final Collator sCollator = Collator.getInstance(Locale.CHINA);

    @Override
    public final int compare(Object object1, Object object2) {
        String key1 = null;
        String key2 = null;
        try {
            key1 = getAlphaKey(object1);
            key2 = getAlphaKey(object2);
        } catch (Exception e) {
            // a key that could not be read stays null and sorts first
        }

        // A null object or null key sorts to the front; two of them compare equal.
        if (object1 == null || key1 == null)
            return (object2 == null || key2 == null) ? 0 : -1;
        else if (object2 == null || key2 == null)
            return 1;
        return sCollator.compare(key1, key2);
    }

    /**
     * Favorite and recent entries use their linked user's name, or the empty string when none is
     * linked. Any other type also gets the empty string. A UserModel whose name is null yields
     * null, which compare sorts to the front.
     */
    private String getAlphaKey(Object object) {
        String start = "";
        if (object instanceof UserModel) {
            UserModel model = (UserModel) object;
            start = model.mFullName;

        } else if (object instanceof FavoriteModel) {
            FavoriteModel model = (FavoriteModel) object;
           
            if(model.mUserModel!=null)
        	start = model.mUserModel.mFullName;
            else 
        	start="";

        } else if (object instanceof RecentModel) {
            RecentModel model = (RecentModel) object;
           
            if(model.mUserModel!=null)
                start = model.mUserModel.mFullName;
                else 
            	start="";

        }
        return start;
    }

}
