package com.sellarel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of subscribed MQTT topics: one table "topics" whose only column, "topic",
 * is unique.
 */
public class TopicDBHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "topics.db";
	private static final int DATABASE_VERSION = 1;

	public TopicDBHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE topics (topic TEXT PRIMARY KEY NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS topics");
		onCreate(db);
	}
}
