/*
 * Provides a LiveData holding a Cursor over device contacts that have a display name. The list can
 * be filtered by a substring of the name and is sorted with starred contacts first, then the most
 * contacted, then the most recent, then by name. The first getContacts call creates the LiveData
 * and starts a load. Later loads come from a change of the name filter or from a content observer
 * that fires when contact data changes. Each load queries on a new thread and posts the resulting
 * Cursor.
 */
package com.pellania.audiotrimmer;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class ContactsViewModel extends AndroidViewModel {
    private final Application application;
    /**
     * Created lazily in getContacts and holds the latest Cursor posted by loadContacts.
     */
    private MutableLiveData contacts;
    /**
     * An empty or null value means no filter, so all contacts with a name are returned.
     */
    public String nameFilter = "";
    private ContentObserver contactsObserver = null;

    public ContactsViewModel(Application application) {
        super(application);
        this.application = application;
    }

    private Cursor queryContacts() {
        String selection;
        String[] selectionArgs;

        // A filter of "ann" is bound as "%ann%", so it matches "Joanne". Because the value is
        // passed as a selection argument, it is not joined into the SQL text.
        if(nameFilter != null && nameFilter.length() > 0) {
            selection = "(DISPLAY_NAME IS NOT NULL AND DISPLAY_NAME LIKE ?)";
            selectionArgs = new String[] {"%" + nameFilter + "%"};
        } else {
            selection = "(DISPLAY_NAME IS NOT NULL)";
            selectionArgs = null;
        }

        return application.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[] {
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.CUSTOM_RINGTONE,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.LAST_TIME_CONTACTED,
                        ContactsContract.Contacts.STARRED,
                        ContactsContract.Contacts.TIMES_CONTACTED,
                },
                selection,
                selectionArgs,
                "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC");
    }

    private void onContactsChanged(boolean selfChange) {
        reloadContacts();
    }

    private void loadContacts() {
        // postValue is needed because this runs on a background thread. If several loads post
        // before the main thread dispatches, observers receive only the last Cursor.
        contacts.postValue(queryContacts());
    }

    private void reloadContacts() {
        if(contactsObserver == null) {
            // The observer is registered once, on the first reload, and watches descendant URIs
            // too. onCleared unregisters it.
            contactsObserver = registerObserver(getApplication().getContentResolver(), this::onContactsChanged);
        }
        new Thread(this::loadContacts).start();
    }

    private ContentObserver registerObserver(ContentResolver contentResolver, final BooleanCallback callback) {
        // The no-argument Handler binds to the looper of the thread that first calls
        // reloadContacts, and onChange is delivered on that thread.
        ContentObserver observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                callback.onResult(selfChange);
            }
        };
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
        return observer;
    }

    @Override
    protected void onCleared() {
        if(contactsObserver != null) getApplication().getContentResolver().unregisterContentObserver(contactsObserver);
    }

    public LiveData getContacts() {
        if (contacts == null) {
            contacts = new MutableLiveData();
            reloadContacts();
        }
        return contacts;
    }

    /**
     * Changes the filter without querying, so the new value takes effect on the next load.
     */
    public void setNameFilterNoReload(String barQuery) {
        nameFilter = barQuery;
    }

    public void setNameFilter(String barQuery) {
        // Queries again only when the text really changes, so repeating the same query does no
        // work.
        if(!barQuery.equals(nameFilter)) {
            nameFilter = barQuery;
            reloadContacts();
        }
    }
}
