/*
 * Edits the user's keyword list, stored as one preference string of uppercase entries joined by
 * "$". The add button parses the stored string, rejects duplicates and appends the new entry. A
 * long press opens a context menu, and deleting asks for confirmation before removing by index and
 * rewriting the string. After each change the string is committed and the list adapter is rebuilt
 * from it, so the screen shows the stored order. parseKeywords is static and public, so other code
 * can read the same stored form.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixsaro.android.coreweatheralert.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class KeywordsActivity extends ListActivity {
	/**
	 * StringTokenizer splits on this character and drops empty tokens between delimiters.
	 */
	private static final String KEYWORD_DELIM = "$";

	protected SharedPreferences prefs = null;

	/**
	 * Carries the long-pressed position from the context menu to the dialog's Yes handler, which
	 * does not receive the position.
	 */
	private int keywordIndexToDelete = 0;
	
	private static final int DIALOG_DELETE_KEYWORD = 10;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		setContentView(R.layout.keywords_list);
		// Registering the list makes a long press on an item open the context menu.
		registerForContextMenu(getListView());
		setupListeners();
		setupListAdapter();
	}

	private void setupListAdapter() {
    	String keywordsStore = prefs.getString(getString(R.string.pref_keywords_key), "");
    	List<String> keywords = parseKeywords(keywordsStore);
	    // A new adapter is built from the stored string each time, so list positions match indices
	    // of the parsed list.
	    setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, keywords));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	    Toast.makeText(this, "To delete a keyword, tap and hold for 2 seconds.", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	     super.onCreateContextMenu(menu, v, menuInfo);
	     MenuInflater inflater = getMenuInflater();
	     inflater.inflate(R.menu.keyword_list_context_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnStatus = false;
		if (item.getItemId() == R.id.menu_delete_keyword) {
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    // The position indexes the same parsed order the adapter shows, so it can be used
		    // directly on a freshly parsed list.
		    keywordIndexToDelete = info.position;
		    
			// showDialog reuses the dialog built by onCreateDialog, but the Yes handler reads
			// keywordIndexToDelete when clicked, so it deletes the latest choice.
			this.showDialog(DIALOG_DELETE_KEYWORD);
			returnStatus = true;
		} else {
			returnStatus = super.onContextItemSelected(item);
		}
		return returnStatus;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;

	    switch(id) {
	  
	    case DIALOG_DELETE_KEYWORD:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Are you sure?")
	               .setTitle("Delete Keyword")
	               .setCancelable(false)
	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						 String keywordsStore = prefs.getString(getString(R.string.pref_keywords_key), "");
						 List<String> keywordsList = parseKeywords(keywordsStore);
						 keywordsList.remove(keywordIndexToDelete);
						 // An empty list is stored as an empty string because packKeywords reads
						 // element 0.
						 String newList = "";
						 if (keywordsList.size() > 0) {
							 newList = packKeywords(keywordsList);
						 }
						 SharedPreferences.Editor edit = prefs.edit();
						 edit.putString(getString(R.string.pref_keywords_key), newList);
						 edit.commit();
						 setupListAdapter();
					}})
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        dialog = builder.create();
	        break;
	    default:
	    	//Do nothing
	    	break;
	    }
	    return dialog;
	}

	private void setupListeners() {
		Button addKeywordButton = (Button) findViewById(R.id.btn_add_keyword);
		addKeywordButton.setOnClickListener(new Button.OnClickListener() {
			
			public void onClick(View v) {
				EditText keywordBox = (EditText)findViewById(R.id.edit_keyword);
				String keyword = keywordBox.getText().toString();
				// Only a zero-length entry is rejected here.
				if (keyword.length() == 0) {
					Toast.makeText(KeywordsActivity.this, "Please enter the key word or phrase in the text box, then tap Add", Toast.LENGTH_LONG).show();
				} else {
					String keywordsStore = prefs.getString(getString(R.string.pref_keywords_key), "");
					if (keywordsStore.length() > 0) {
						List<String> keywordsList = parseKeywords(keywordsStore);
						// Stored entries are uppercase, so the comparison uses uppercase; adding
						// "Rain" when "RAIN" is stored is refused.
						if (keywordsList.contains(keyword.toUpperCase())) {
							Toast.makeText(KeywordsActivity.this, "Key word/phrase already exists in list.", Toast.LENGTH_LONG).show();
							return;
						}
						// Example: stored "TORNADO" plus "hail" becomes "TORNADO$HAIL".
						keywordsStore += KEYWORD_DELIM + keyword.toUpperCase();
					} else {
						keywordsStore = keyword.toUpperCase();
					}
					 SharedPreferences.Editor edit = prefs.edit();
					 edit.putString(getString(R.string.pref_keywords_key), keywordsStore);
					 edit.commit();
					 setupListAdapter();
					 Toast.makeText(KeywordsActivity.this, "Keyword added.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}

	/**
	 * Needs at least one element; ["A","B","C"] packs to "A$B$C".
	 */
	protected String packKeywords(List<String> keywordsList) {
		String archivedStr = keywordsList.get(0);
		for (int index = 1; index < keywordsList.size(); ++index) {
			archivedStr += KEYWORD_DELIM + keywordsList.get(index);
		}
		return archivedStr;
	}

	public static List<String> parseKeywords(String keywordsStore) {
		List<String> list = new ArrayList<String>();
		// "A$$B" parses to [A, B], and an empty string gives an empty list.
		StringTokenizer strTok = new StringTokenizer(keywordsStore, KEYWORD_DELIM);
		while (strTok.hasMoreTokens()) {
			list.add(strTok.nextToken());
		}
		return list;
	}

}
