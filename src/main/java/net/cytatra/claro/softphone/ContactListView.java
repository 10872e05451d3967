/*
 * Builds the searchable contacts screen of the softphone. It reads phone rows from the Android
 * contacts provider and merges them by display name into Contact objects. Those are bound to a
 * ListView through an adapter that reads the outer mContacts list directly. Each keystroke in the
 * search field runs the adapter's filter: a provider query on a background thread, then a swap of
 * mContacts on the UI thread. Tapping a row opens a dialog of that contact's numbers, and the
 * chosen number goes to the hosting MainActivity. The activity passed in must therefore also be a
 * MainActivity.
 */
package net.cytatra.claro.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import net.cytatra.utils.StringUtil;

public class ContactListView {
    /**
     * Looked up from the activity's layout in the constructor; the filter reads it too, through
     * mContactSearchInfo's sibling text.
     */
    private EditText mContactSearchField;
    /**
     * Shows the match count; both the constructor and publishResults write it.
     */
    private TextView mContactSearchInfo;
    /**
     * Scratch map reused by every initContactsList call and cleared at its start, so it only holds
     * the last query's contacts. Insertion order keeps the provider's ascending name order.
     */
    private LinkedHashMap<String, Contact> mContactsMap = new LinkedHashMap<>();
    /**
     * The list currently on screen. getCount, getItem, getView and the item click all index into
     * it. publishResults replaces it wholesale, so positions always refer to the last published
     * result.
     */
    private LinkedList<Contact> mContacts = new LinkedList<>();

    /**
     * Owns no data of its own: every read goes to the outer mContacts, and filtering works by
     * replacing that field.
     */
    private class FilterableContactsAdapter extends BaseAdapter implements Filterable {
        /**
         * The activity's base context, as passed by the constructor, used for inflating rows,
         * resolving colours, querying contacts and starting the edit screen.
         */
        private final Context context;
        /**
         * Guards the copy into resultsList and the reads of it. The filter thread and the
         * constructor's list are otherwise unsynchronized.
         */
        private final Object mLock = new Object();
        /**
         * Unfiltered snapshot from the first filter run.
         */
        private LinkedList<Contact> resultsList;
        /**
         * The one Filter this adapter hands out, so its single worker thread runs the searches one
         * after another.
         */
        private ContactsFilter filter;

        private class ContactsFilter extends Filter {
            /**
             * Runs on the Filter's worker thread. A constraint accepted by StringUtil.isValid
             * triggers a fresh provider query; any other constraint returns the first snapshot.
             */
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                try {
                    // Keep a copy of the unfiltered list to restore when the search is cleared
                    if (resultsList == null) {
                        synchronized (mLock) {
                            // Taken only once, so clearing the search always restores the list as
                            // it was at the first keystroke, not a later reload.
                            resultsList = new LinkedList<>(mContacts);
                        }
                    }
                    if (StringUtil.isValid(constraint.toString())) {
                        LinkedList<Contact> filteredItemsList = new LinkedList<>();
                        // Typing "ana" gives the pattern "%ana%", which matches any display name
                        // containing that text.
                        String[] selectionArgs = new String[]{"%" + constraint.toString() + "%"};
                        // Fills a new list rather than mContacts, so the screen keeps its rows
                        // until publishResults swaps them. This call also clears the shared
                        // mContactsMap.
                        initContactsList(context, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?", selectionArgs, filteredItemsList);
                        results.values = filteredItemsList;
                        results.count = filteredItemsList.size();
                    } else {
                        synchronized (mLock) {
                            // Hands back the snapshot object itself. After publishing, mContacts
                            // and resultsList are the same list.
                            results.values = resultsList;
                            results.count = resultsList.size();
                        }
                    }
                } catch (Exception e) {
                    // results keeps values null and count 0 here, which is the case publishResults
                    // skips.
                    Log.e("ClaroSoftphone", "ContactsAdapter\tContactsAdapter\tContactsFilter\tperformFiltering()\tException=" + e.getMessage(), e);
                }
                return results;
            }

            /**
             * Runs on the UI thread. Zero results invalidate the list instead of notifying a
             * change; a pass that failed (no values) leaves the list as it is.
             */
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.values == null) {
                    return;
                }
                // The cast holds because performFiltering only ever stores a LinkedList<Contact>
                // in values.
                mContacts = (LinkedList<Contact>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                    mContactSearchInfo.setText("Se encontraron " + results.count + " contactos.");
                    return;
                }
                notifyDataSetInvalidated();
                mContactSearchInfo.setText("No se encontraron contactos.");
            }
        }

        public int getCount() {
            return mContacts.size();
        }

        public Object getItem(int position) {
            return mContacts.get(position);
        }

        /**
         * Ids are just positions, so they change whenever the list is filtered.
         */
        public long getItemId(int position) {
            return position;
        }

        public FilterableContactsAdapter(Context context) {
            this.context = context;
        }

        /**
         * Rows are recycled through convertView. Each branch below therefore sets visibility,
         * image and background explicitly, so a reused row drops the previous contact's look.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final Contact contact = mContacts.get(position);
            View viewContactItem = convertView;
            if (viewContactItem == null) {
                // Inflated without a parent, so layout params from the root of contact_item are
                // not applied.
                viewContactItem = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_item, null);
            }
            ImageView imageViewContact = (ImageView) viewContactItem.findViewById(R.id.ivContactImg);
            TextView textViewContact = (TextView) viewContactItem.findViewById(R.id.textViewContact);
            ((TextView) viewContactItem.findViewById(R.id.tvContactName)).setText(contact.getName());
            ImageView ivEdit = (ImageView) viewContactItem.findViewById(R.id.ivEdit);
            ivEdit.setImageResource(R.drawable.ic_edit);
            ivEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent editIntent = new Intent(Intent.ACTION_VIEW);
                    // Builds the contact's lookup URI from its row id and lookup key, and
                    // ACTION_VIEW opens it in the system contacts viewer.
                    editIntent.setData(ContactsContract.Contacts.getLookupUri(contact.getId(), contact.getLookupKey()));
                    // A new task is required because the adapter holds the activity's base
                    // context, not an Activity.
                    editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(editIntent);
                }
            });
            if (contact.getPhoto() != null) {
                textViewContact.setVisibility(View.INVISIBLE);
                imageViewContact.setImageURI(contact.getPhoto());
            } else {
                // Without a photo, show the initial on a color that depends on the contact's numbers
                textViewContact.setVisibility(View.VISIBLE);
                // Assumes a non-empty display name, since charAt(0) needs at least one character.
                textViewContact.setText(String.valueOf(contact.getName().charAt(0)));
                imageViewContact.setImageResource(0);
                // For example, one number "+573001234567" (13 chars) gives red, one number
                // "+5712345678" (11 chars) gives green, and one number without +57 gives blue.
                if (contact.getNumbers().size() > 1) {
                    textViewContact.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorContactYellow));
                } else if (contact.getNumbers().size() == 1) {
                    String number = contact.getNumbers().getFirst();
                    if (number.startsWith(E164Parse.CO_CC) && number.length() > 11) {
                        textViewContact.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorContactRed));
                    } else if (number.startsWith(E164Parse.CO_CC) && number.length() == 11) {
                        textViewContact.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorContactgreen));
                    } else {
                        textViewContact.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorContactBlue));
                    }
                } else {
                    textViewContact.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorContactGray));
                }
            }
            return viewContactItem;
        }

        /**
         * Created lazily and then reused for every keystroke.
         */
        public Filter getFilter() {
            if (this.filter == null) {
                this.filter = new ContactsFilter();
            }
            return this.filter;
        }
    }

    /**
     * Lists a contact's numbers in subscriber form and calls the chosen one in E.164 form.
     * setNumbers and setActivity must be called before show, and the activity must be a
     * MainActivity. The numbers are kept in the saved state for a recreated dialog.
     */
    public static class NumberDialogFragment extends DialogFragment {
        /**
         * Target of the cast in the item click handler. It comes from setActivity, or from
         * getActivity when the system recreates the dialog.
         */
        private Activity activity;
        private LinkedList<String> numbers;

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                // Recreated by the system, e.g. after a rotation, without the setters
                this.numbers = (LinkedList<String>) savedInstanceState.getSerializable("numbers");
                this.activity = getActivity();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LinkedList<String> validNumbers = new LinkedList<>();
            // Only numbers that getSubscriberNumber accepts (non-null) are offered. So a contact
            // whose numbers are all rejected gets a message instead of a list.
            for (int i = 0; i < this.numbers.size(); i++) {
                String number = E164Parse.getSubscriberNumber(this.numbers.get(i));
                if (number != null) {
                    validNumbers.add(number);
                }
            }
            if (validNumbers.isEmpty()) {
                builder.setTitle("Llamar").setMessage("El contacto no tiene un n\u00famero valido. ");
            } else {
                // Final so the click listener can map the chosen index back to its text.
                final CharSequence[] items = new CharSequence[validNumbers.size()];
                for (int i = 0; i < validNumbers.size(); i++) {
                    items[i] = validNumbers.get(i);
                }
                builder.setTitle("Llamar").setItems(items, new DialogInterface.OnClickListener() {
                    // Converts back to E.164 before calling. For example, "+573001234567" is
                    // listed as "033001234567" and dialed again as "+573001234567".
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) activity).callFromContact(E164Parse.getE164Number((String) items[which]));
                    }
                });
            }
            return builder.create();
        }

        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores the numbers so onCreateDialog can read them back from savedInstanceState,
            // since the setters are not called on recreation.
            outState.putSerializable("numbers", this.numbers);
        }

        public void setNumbers(LinkedList<String> numbers) {
            this.numbers = numbers;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }

    public ContactListView(final SoftphoneActivity activity, ListView listView) {
        this.mContactSearchField = (EditText) activity.findViewById(R.id.contact_search_field);
        this.mContactSearchInfo = (TextView) activity.findViewById(R.id.contact_search_info);
        // A null selection loads every phone row. mContacts is filled before the adapter exists,
        // so the first getCount already sees it.
        initContactsList(activity, null, null, this.mContacts);
        // Because this is the base context and not the Activity, the edit intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        final FilterableContactsAdapter cAdapter = new FilterableContactsAdapter(activity.getBaseContext());
        this.mContactSearchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change, including the setText below, starts a filter pass on the
                // shared filter.
                cAdapter.getFilter().filter(s);
            }
        });
        listView.setAdapter(cAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes the currently published list, so after a search it refers to
                // the filtered rows.
                Contact contact = mContacts.get(position);
                // An empty number list gets a toast. A contact whose numbers are all rejected
                // still reaches the dialog, which then shows its own message.
                if (contact.getNumbers().isEmpty()) {
                    Toast.makeText(activity, "El contacto no tiene un n\u00famero reconocible.", Toast.LENGTH_LONG).show();
                    return;
                }
                MainActivity maActivity = (MainActivity) activity;
                NumberDialogFragment numberDialogFragment = new NumberDialogFragment();
                numberDialogFragment.setNumbers(contact.getNumbers());
                numberDialogFragment.setActivity(activity);
                // Shown through the activity's support FragmentManager under the tag "missing".
                numberDialogFragment.show(maActivity.getSupportFragmentManager(), "missing");
            }
        });
        if (this.mContacts.size() > 0) {
            this.mContactSearchInfo.setText("Se encontraron " + this.mContacts.size() + " contactos.");
        } else {
            this.mContactSearchInfo.setText("No se encontraron contactos.");
        }
        // Writing the field's current text back fires onTextChanged, so whatever text the field
        // already holds is filtered once at startup.
        String searchField = this.mContactSearchField.getText().toString();
        if (searchField != null || !searchField.isEmpty()) {
            this.mContactSearchField.setText(searchField);
        }
    }

    /**
     * Queries Phone rows sorted by display name and merges rows that share a name. It then appends
     * the merged contacts to the given list. selection and args must match, or both be null.
     */
    private void initContactsList(final Context context, final String selection, final String[] args, final LinkedList<Contact> contacts) {
        this.mContactsMap.clear();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, args, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            // Phone rows are grouped by display name; each extra row adds a number to the contact
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // The normalized number is the E.164 form that the +57 checks rely on; it can be
                // null.
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                // Lookup key and row id use getColumnIndexOrThrow, so a missing column throws and
                // lands in the catch below.
                String lookup = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                String uri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                Uri photoUri = uri != null ? Uri.parse(uri) : null;
                // Rows with a name already seen only add their number. The first row's id, lookup
                // key and photo stay, so two people with the same display name become one contact.
                if (this.mContactsMap.containsKey(name)) {
                    this.mContactsMap.get(name).addNumber(number);
                } else {
                    Contact contact = new Contact(id, lookup, name, number, photoUri);
                    this.mContactsMap.put(name, contact);
                }
            }
        } catch (Exception e) {
            // The method does not rethrow. Contacts merged before the failure are still appended
            // below.
            Log.e("ClaroSoftphone", "ContactListView\tinitContactsList()\tException=" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Appends rather than replaces, so callers pass an empty list to get only this query's
        // results.
        if (!this.mContactsMap.isEmpty()) {
            for (Contact contact : this.mContactsMap.values()) {
                contacts.add(contact);
            }
        }
    }
}
