/*
 * Base activity that adds itself to the application's activity list in onCreate and removes itself
 * in onDestroy. Subclasses inherit wishlist menu fields, an empty visibility hook to override, and
 * a row count of the wishlist table.
 */
package com.galtero;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.MenuItem;

public class ManagedActivity extends Activity {
    final GalteRoApplication appInstance = GalteRoApplication.getInstance();
    protected boolean wishlistVisible = false;
    protected MenuItem wishlistItem;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appInstance.addActivity(this);
    }

    protected void onDestroy() {
        appInstance.removeActivity(this);
        super.onDestroy();
    }

    public void setWishListVisibility( boolean wishlistVisible ) {}


    /**
     * Runs COUNT(*) on the wishlist table, so a result of 0 means the wishlist is empty.
     */
    protected long checkWishlistPresence() {
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
        String sqlCount = "SELECT COUNT(*) FROM wishlist";
        SQLiteStatement statement = db.compileStatement(sqlCount);
        return statement.simpleQueryForLong();
    }
}
