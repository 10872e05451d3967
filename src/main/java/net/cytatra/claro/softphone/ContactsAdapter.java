/*
 * Array-backed list adapter that draws each Contact as a contact_item row. It uses the same photo,
 * initial and colour rules as the list in ContactListView. A contact named END_LIST_CONTACT is
 * drawn as a blank row with no edit action. Each other row's edit icon opens that contact in the
 * system contacts viewer through its lookup URI.
 */
package net.cytatra.claro.softphone;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactsAdapter extends ArrayAdapter<Contact> {
    /**
     * Marker name compared with equals against getName. Any contact carrying exactly this name is
     * drawn blank.
     */
    private static final String END_LIST_CONTACT = "END_LIST_CONTACT";

    public ContactsAdapter(@NonNull Context context, ArrayList<Contact> contacts) {
        // Resource id 0 because getView inflates contact_item itself and never uses ArrayAdapter's
        // default row.
        super(context, 0, contacts);
    }

    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Read from the list given to the constructor. getName must be non-null for the equals
        // call below.
        final Contact contact = getItem(position);
        View listItem = convertView;
        if (listItem == null) {
            listItem = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_item, null);
        }
        if (contact.getName().equals(END_LIST_CONTACT)) {
            // End-of-list marker: render an empty row
            ImageView imageViewContact = (ImageView) listItem.findViewById(R.id.ivContactImg);
            TextView textViewContact = (TextView) listItem.findViewById(R.id.textViewContact);
            ((TextView) listItem.findViewById(R.id.tvContactName)).setText("");
            ((ImageView) listItem.findViewById(R.id.ivEdit)).setImageResource(0);
            ((ImageView) listItem.findViewById(R.id.ivEdit)).setOnClickListener(null);
            // Recycled rows may still carry a previous contact's image, initial and edit action, so
            // they are cleared. INVISIBLE keeps the space.
            textViewContact.setVisibility(View.INVISIBLE);
            // Clears the background as well, which the regular branch never sets on the image
            // view.
            imageViewContact.setBackgroundResource(0);
            imageViewContact.setImageResource(0);
        } else {
            ImageView imageViewContact = (ImageView) listItem.findViewById(R.id.ivContactImg);
            TextView textViewContact = (TextView) listItem.findViewById(R.id.textViewContact);
            ((TextView) listItem.findViewById(R.id.tvContactName)).setText(contact.getName());
            ImageView ivEdit = (ImageView) listItem.findViewById(R.id.ivEdit);
            ivEdit.setImageResource(R.drawable.ic_edit);
            ivEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent editIntent = new Intent(Intent.ACTION_VIEW);
                    editIntent.setData(ContactsContract.Contacts.getLookupUri(contact.getId(), contact.getLookupKey()));
                    // A new task is needed when getContext() is not an Activity.
                    editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(editIntent);
                }
            });
            // A photo row returns early with the initial hidden; the colour rules below apply only
            // without a photo.
            if (contact.getPhoto() != null) {
                textViewContact.setVisibility(View.INVISIBLE);
                imageViewContact.setImageURI(contact.getPhoto());
                return listItem;
            }
            textViewContact.setVisibility(View.VISIBLE);
            // Needs a non-empty display name for charAt(0).
            textViewContact.setText(String.valueOf(contact.getName().charAt(0)));
            imageViewContact.setImageResource(0);
            // Same thresholds as ContactListView. For example, a single number "+5712345678" (11
            // chars) is green, while two numbers of any kind are yellow.
            if (contact.getNumbers().size() > 1) {
                textViewContact.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorContactYellow));
                return listItem;
            } else if (contact.getNumbers().size() == 1) {
                String number = contact.getNumbers().getFirst();
                if (number.startsWith(E164Parse.CO_CC) && number.length() > 11) {
                    textViewContact.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorContactRed));
                    return listItem;
                } else if (number.startsWith(E164Parse.CO_CC) && number.length() == 11) {
                    textViewContact.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorContactgreen));
                    return listItem;
                } else {
                    textViewContact.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorContactBlue));
                    return listItem;
                }
            } else {
                textViewContact.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorContactGray));
                return listItem;
            }
        }
        // Reached only from the END_LIST_CONTACT branch, since every other path returns earlier.
        return listItem;
    }
}
