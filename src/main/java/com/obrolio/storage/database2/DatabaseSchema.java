/*
 * Creates and upgrades the four SQLite tables that hold per-app, per-user UI state: widget values,
 * widget attributes, variables and the layout stack. Every column is text, and no table declares a
 * key or a unique constraint, so the storage classes keep one row per key themselves by checking
 * for a row before they choose update or insert. createTables builds a fresh schema, and
 * upgradeTables reuses the same statements for older versions.
 */
package com.obrolio.storage.database2;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseSchema
{
	public static void createTables(SQLiteDatabase database)
	{
		database.execSQL("create table Widgets" +
			"(appId text not null," + 
			"userId text not null,"  + 
			"layoutId text not null,"  + 
			"widgetId text not null,"  + 
			"value text" + 
			");");

		database.execSQL("create table WidgetAttributes" +
				"(appId text not null," + 
				"userId text not null,"  + 
				"layoutId text not null,"  + 
				"widgetId text not null,"  + 
				"attribute text not null,"  + 
				"value text"  + 
				");");

		database.execSQL("create table Variables" +
				"(appId text not null," + 
				"userId text not null," +
				"variableId text not null," +
				"value text" +
				");");

		database.execSQL("create table Stack" +
				"(appId text not null," + 
				"userId text not null," +
				"stackIndex text not null," +
				"layoutId text not null" +
				");");

	}

	public static void upgradeTables(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		// Cases fall through, so oldVersion 1 to 6 all reach the create statements and a version-3
		// database ends up with the same four tables as a new one. Versions 7 to 10 already have
		// the tables and change nothing. newVersion is not read.
		switch (oldVersion) 
		{
		 case 1:
		 case 2:
		 case 3:
		 case 4:
		 case 5:
		 case 6:
			 // versions up to 6 have none of these tables yet
			 database.execSQL("create table Widgets" +
						"(appId text not null," + 
						"userId text not null,"  + 
						"layoutId text not null,"  + 
						"widgetId text not null,"  + 
						"value text" + 
						");");

				database.execSQL("create table WidgetAttributes" +
						"(appId text not null," + 
						"userId text not null,"  + 
						"layoutId text not null,"  + 
						"widgetId text not null,"  + 
						"attribute text not null,"  + 
						"value text"  + 
						");");

				database.execSQL("create table Variables" +
						"(appId text not null," + 
						"userId text not null," +
						"variableId text not null," +
						"value text" +
						");");

				database.execSQL("create table Stack" +
						"(appId text not null," + 
						"userId text not null," +
						"stackIndex text not null," +
						"layoutId text not null" +
						");");
				break;

		 case 7:
		 case 8:
		 case 9:
		 case 10:
			 break;

		 default:
		  // If you see this error, you've missed some intermediate
		  // version upgrade conditions above.

		  throw new IllegalStateException("onUpgrade() with unknown oldVersion "
		    + oldVersion);

		}	
	}

}
