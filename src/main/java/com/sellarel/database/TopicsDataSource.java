/*
 * Wraps an SQLite table named "topics" whose rows are read back by first column only, for storing,
 * deleting and listing topic names. The constructor only builds the helper, so open() must run
 * before any other call or the database field is still null, and close() releases the helper once
 * the caller is done.
 */
package com.sellarel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sellarel.models.Topic;

import java.util.ArrayList;
import java.util.List;

public class TopicsDataSource
{

	// Database fields
	private SQLiteDatabase database;
	private TopicDBHelper dbHelper;
	private String[] allColumns = {"topic"};
	
	public TopicsDataSource(Context context)
	{
		dbHelper = new TopicDBHelper(context);
	}
	
	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}
	
	public void close()
	{
		dbHelper.close();
	}
	
	public void insertTopic(String topic)
	{
		Log.e("TOPICSDATASOURCE", "----------------insertTopic()-----------------");
		ContentValues values = new ContentValues();
		values.put("topic", topic);
		try
		{
			// insertOrThrow raises a constraint error instead of returning -1, so a duplicate
			// (where the table forbids one) is logged and dropped and the caller is never told.
			database.insertOrThrow("topics", null, values);
		}
		catch(SQLiteConstraintException ex)
		{
			Log.e("SQLite Database", "Unable to INSERT into Database, possible duplicate topic already exists.");
		}
	}
	
	public void deleteTopic(String topicName)
	{
		Log.e("TOPICSDATASOURCE", "----------------deleteTopic()-----------------");
		String condString = "topic = ?";
		// String.valueOf turns a null name into the text "null", so a null argument deletes rows
		// holding that word and no others; an unmatched name deletes nothing.
		database.delete("topics", condString, new String[] { String.valueOf(topicName) });
	}
	
	public List<String> getAllTopics()
	{
		Log.e("TOPICSDATASOURCE", "----------------getAllTopics()-----------------");
		List<String> topicList = new ArrayList<String>();
		
		Cursor cursor = database.rawQuery("SELECT * FROM topics", null);
		
		// An empty table makes moveToFirst false, so an empty list is returned; each row's column
		// 0 becomes one list entry, in cursor order.
		if(cursor.moveToFirst())
		{
			do
			{
				Topic topic = cursorToTopic(cursor);
				topicList.add(topic.get_topicName());
				
				Log.e("TOPICDATASOURCE", "TOPIC NAME: " + topic.get_topicName());
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return topicList;
	}
	
	private Topic cursorToTopic(Cursor cursor)
	{
		Topic topic = new Topic();
		topic.set_topicName(cursor.getString(0));
		return topic;
	}
}
