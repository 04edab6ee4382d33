/*
 * Reads the device contact list through the PIM API and turns each phone number into one entry, up
 * to 254 entries. For every number, contacts gets the number, names gets a display name and the
 * returned array gets "name: number", all at the same index, and index is left holding the count.
 * The name comes from the first non-empty of several contact fields, with "Anonimus" as the
 * fallback. Nearly every failure is swallowed: an open or read error makes the method return null,
 * while contacts and names keep whatever was filled.
 */
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.UnsupportedFieldException;

public final class ContactReader {
    /**
     * Display name for each entry, at the same index as contacts; never empty for a filled slot,
     * because the fallback name always applies.
     */
    String[] names;
    /**
     * Raw phone number of each entry, filled from index 0 upward.
     */
    String[] contacts;
    /**
     * Number of entries filled by the last loadContacts call, and the next slot to write while it
     * runs.
     */
    int index = 0;

    /**
     * owner is not used; the reader keeps no reference to it.
     */
    public ContactReader(ContactsScreen owner) {
    }

    /**
     * Returns the entries array, or null when the list cannot be opened or reading fails. Unfilled
     * slots stay null, and when the contacts run out before the cap, the slot after the last entry
     * holds "bad_end". Each call allocates fresh arrays and resets index, so no result from an
     * earlier call is kept in the fields.
     */
    public final String[] loadContacts() {
        index = 0;
        contacts = new String[255];
        names = new String[255];
        // Sized 255, but filling stops once index reaches 254, so at most 254 entries are written
        // and there is room for the end marker.
        String[] loadedContacts = new String[255];

        ContactList[] contactLists = null;
        String contact;

        // Stays true unless openPIMList returns normally, so a refused or failed open leads to the
        // cleanup below and a null result.
        boolean abortExecution = true;
        try {
            try {
                // Only one slot: the loop opens the default contact list read-only.
                contactLists = new ContactList[1];
                for (int i = 0; i < contactLists.length; i++) {
                    contactLists[i] = (ContactList) PIM.getInstance()
                            .openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
                    abortExecution = false;
                }
            } catch (SecurityException e) {
            }
        } catch (PIMException e) {
        } catch (Exception e) {
        }

        // Reached only when opening failed. contactLists[0] is then null, so the close loop does
        // nothing, and the result becomes null, which is what gets returned because the reading
        // loop skips null lists.
        if (abortExecution) {
            try {
                try {
                    try {
                        if (contactLists != null) {
                            for (int i = 0; i < contactLists.length; i++) {
                                if (contactLists[i] != null) {
                                    contactLists[i].close();
                                }
                            }
                        }
                    } catch (PIMException e) {
                    }
                } catch (SecurityException e) {
                }
            } catch (Exception e) {
            }
            loadedContacts = null;
        }

        // Each non-null list is read in turn; break enter jumps from any stop condition to the cap
        // check after the labeled block.
        for (int j = 0; j < contactLists.length; j++) {

            ContactList contactList;
            if ((contactList = contactLists[j]) != null) {
                enter:
                try {
                    try {
                        Enumeration enumeration;
                        // An empty list skips reading, so the method then returns the all-null
                        // array rather than null.
                        if ((enumeration = contactList.items())
                                .hasMoreElements()) {

                            Contact contactData;
                            try {
                                // Every step that can raise index is followed by a return once it
                                // reaches 254, which is why the same check repeats throughout.
                                while (index < 255) {
                                    if (index >= 254) {
                                        return loadedContacts;
                                    }

                                    // nextElement throws when the enumeration is exhausted; if no
                                    // contact was taken in this pass, contactData stays null. If
                                    // the last contact had no numbers, it stays set with zero
                                    // numbers, nothing is added, and the next pass finds null.
                                    contactData = null;

                                    // skip contacts without phone numbers
                                    try {
                                        // Keeps pulling contacts until one has a value in field
                                        // 115; the empty body only advances the enumeration.
                                        while ((contactData = (Contact) enumeration
                                                .nextElement()).countValues(115) == 0) {
                                            ;
                                        }
                                    } catch (Exception e) {
                                    }

                                    if (contactData != null) {
                                        Contact currentContact = (Contact) contactData;
                                        // A contact with several numbers gives several entries
                                        // sharing its name; for example, Ann with two numbers
                                        // yields "Ann: n1" and "Ann: n2".
                                        int phoneCount = currentContact
                                                .countValues(115);
                                        if (index >= 254) {
                                            return loadedContacts;
                                        }

                                        for (int k = 0; k < phoneCount
                                                && index < 255; k++) {
                                            if (index >= 254) {
                                                return loadedContacts;
                                            }
                                            try {

                                                // Written before the name is known, so
                                                // loadedContacts can be prefixed below. If anything
                                                // in this try fails, index does not advance and the
                                                // next number reuses the slot.
                                                contacts[index] = currentContact
                                                        .getString(115, k);

                                                loadedContacts[index] = contacts[index];

                                                names[index] = "";

                                                // contact holds the best name so far. Each following
                                                // block runs only while it is still null or empty,
                                                // which gives the fields a fixed priority.
                                                contact = null;

                                                // first non-empty name field wins
                                                try {
                                                    try {
                                                        // Field 105 is tried first. isSupportedField guards
                                                        // each getString, and each field has its own catch,
                                                        // so a failure only moves on to the next field.
                                                        if (contactList
                                                                .isSupportedField(105)
                                                                && currentContact
                                                                .countValues(105) != 0) {
                                                            contact = currentContact
                                                                    .getString(105, 0);
                                                        }
                                                    } catch (Exception e) {
                                                    }

                                                    try {
                                                        if (contact == null
                                                                || contact
                                                                .length() <= 0) {
                                                            if (contactList
                                                                    .isSupportedField(106)
                                                                    && currentContact
                                                                    .countValues(106) != 0) {
                                                                contact = currentContact
                                                                        .getString(106, 0);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }

                                                    try {
                                                        if (contact == null
                                                                || contact
                                                                .length() <= 0) {
                                                            if (contactList
                                                                    .isSupportedField(107)
                                                                    && currentContact
                                                                    .countValues(107) != 0) {
                                                                contact = currentContact
                                                                        .getString(107, 0);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }

                                                    // Fields 0, 1 and 2 follow in the same pattern, each
                                                    // only while no name has been found.
                                                    try {
                                                        if (contact == null
                                                                || contact
                                                                .length() <= 0) {
                                                            if (contactList
                                                                    .isSupportedField(0)
                                                                    && currentContact
                                                                    .countValues(0) != 0) {
                                                                contact = currentContact
                                                                        .getString(0, 0);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }

                                                    try {
                                                        if (contact == null
                                                                || contact
                                                                .length() <= 0) {
                                                            if (contactList
                                                                    .isSupportedField(1)
                                                                    && currentContact
                                                                    .countValues(1) != 0) {
                                                                contact = currentContact
                                                                        .getString(1, 0);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }

                                                    try {
                                                        if (contact == null
                                                                || contact
                                                                .length() <= 0) {
                                                            if (contactList
                                                                    .isSupportedField(2)
                                                                    && currentContact
                                                                    .countValues(2) != 0) {
                                                                contact = currentContact
                                                                        .getString(2, 0);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }

                                                    try {
                                                        if (contact == null
                                                                || contact
                                                                .length() <= 0) {
                                                            if (contactList
                                                                    .isSupportedField(2)
                                                                    && currentContact
                                                                    .countValues(2) != 0) {
                                                                contact = currentContact
                                                                        .getString(2, 0);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                } catch (UnsupportedFieldException e) {
                                                }

                                                // Field 116 is the last field tried before the
                                                // fallback.
                                                try {
                                                    if (contact == null
                                                            || contact
                                                            .length() <= 0) {
                                                        if (contactList
                                                                .isSupportedField(116)
                                                                && currentContact
                                                                .countValues(116) != 0) {
                                                            contact = currentContact
                                                                    .getString(116, 0);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }

                                                if (contact == null
                                                        || contact.length() <= 0) {
                                                    // Used when every field is missing or empty, so a
                                                    // filled entry always carries a name.
                                                    contact = "Anonimus";
                                                }

                                                // Always true after the fallback, so names and the
                                                // prefixed entry are set for every filled slot.
                                                if (contact != null
                                                        && contact.length() > 0) {
                                                    names[index] = contact;

                                                    // With name Ann and number 123, the returned array
                                                    // gets "Ann: 123" while contacts keeps "123".
                                                    loadedContacts[index] = "" + contact + ": "
                                                            + loadedContacts[index];
                                                }

                                                // Reached only after the whole entry is built; this
                                                // slot is then final.
                                                index++;

                                                if (index >= 254) {
                                                    return loadedContacts;
                                                }
                                            } catch (Exception e) {
                                            }

                                            if (index >= 254) {
                                                return loadedContacts;
                                            }
                                        }
                                        if (index >= loadedContacts.length) {
                                            break enter;
                                        }

                                        if (index >= 254) {
                                            return loadedContacts;
                                        }

                                    } else {
                                        // The enumeration ran out: the next free slot gets the end
                                        // marker and reading of this list stops.
                                        if (index >= 254) {
                                            return loadedContacts;
                                        }
                                        if (index < 255) {
                                            loadedContacts[index] = "bad_end";
                                        }
                                        break enter;
                                    }
                                }
                                if (index >= 254) {
                                    return loadedContacts;
                                }

                            } catch (Exception e) {
                                // Any other failure while reading discards the result; contacts,
                                // names and index keep the entries already filled.
                                loadedContacts = null;
                                break enter;
                            }
                        }
                    } catch (PIMException e) {
                        // A PIM error from items() also makes the result null.
                        loadedContacts = null;
                        break enter;
                    }
                } catch (SecurityException e) {
                    loadedContacts = null;
                    break enter;
                } finally {
                    // Every way out of reading, the returns at the cap included, closes the list.
                    try {
                        contactList.close();
                    } catch (Exception e) {
                    }
                }

                // Stops before the next list once the cap is reached; with the single list this
                // simply returns.
                if (index >= 254) 
                    return loadedContacts;
                
            }
        }
        return loadedContacts;
    }

}
