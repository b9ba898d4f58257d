/*
 * Wraps a SQLite database named "studio" at schema version 3, which holds two tables of named
 * export and import folders with the same columns. StudioOpenHelper creates both tables, and on
 * upgrade it adds any that are missing. The helper and database fields are public and not filled
 * in by the constructor, and close closes the helper only if one was assigned.
 */
package com.renvonix.multitracker.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class StudioDatabase
{
	public StudioDatabase(Context c)
	{
		this.context = c;
	}
	public final void close()
	{
		if (helper != null){
			helper.close();
		}
	}
	public final Context context;
	public StudioOpenHelper helper;
	public SQLiteDatabase database;
	public static final class StudioOpenHelper extends SQLiteOpenHelper
	{
		public StudioOpenHelper(Context context)
		{
			// Raising this version number makes SQLiteOpenHelper call onUpgrade on existing
			// databases.
			super(context, "studio", null, 3);
		}
		@Override public final void onCreate(SQLiteDatabase db)
		{
			db.execSQL("create table exportfolders (_id integer primary key autoincrement, folderName text not null,folderPath text not null);");
			db.execSQL("create table importfolders (_id integer primary key autoincrement, folderName text not null,folderPath text not null);");
		}
		/**
		 * Creates the same tables as onCreate where missing; existing rows are neither migrated
		 * nor dropped.
		 */
		@Override public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("create table if not exists exportfolders (_id integer primary key autoincrement, folderName text not null,folderPath text not null);");
			db.execSQL("create table if not exists importfolders (_id integer primary key autoincrement, folderName text not null,folderPath text not null);");
		}
	}
}
