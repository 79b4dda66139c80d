/*
 * Maps names to JAAS callbacks in registration order and reads or writes their values by name,
 * hiding the getters and setters of each callback type. A parser registers callbacks under fixed
 * names and passes toArray to a handler. The handler registers the incoming array by prompt and
 * sets values by those same names, so the two sides connect only where names equal prompts.
 * Registering a name again replaces the earlier callback but keeps the first position.
 */
package com.drasatia.auth.jaas;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;

/**
 * This is a wrapper for javax.security.auth.callback.Callback. Multiple callbacks
 * can be put together for the use with calling, instead of using one callback for
 * each parsing. This will simplify the parsing.
 *
 * The provider needs a key to identify the callback by. This includes:
 * - username
 * - secret
 * - realm
 */
public class CallbackProvider {

    private final Map<String, Callback> mCallbacks = new LinkedHashMap<String, Callback>();

    /**
     * Keys each callback by its prompt. Callbacks of other types, such as ConfirmationCallback or
     * TextOutputCallback, are skipped, and when two callbacks share a prompt only the later one is
     * kept.
     */
    public void register(List<Callback> pCallbacks) {
        for(Callback callback : pCallbacks) {
            String name = null;
            if(callback instanceof TextInputCallback) {
                name = ((TextInputCallback) callback).getPrompt();
            } else if(callback instanceof PasswordCallback) {
                name = ((PasswordCallback) callback).getPrompt();
            } else if(callback instanceof NameCallback) {
                name = ((NameCallback) callback).getPrompt();
            } else if(callback instanceof ChoiceCallback) {
                name = ((ChoiceCallback) callback).getPrompt();
            }

            if(name != null) {
                mCallbacks.put(name, callback);
            }
        }
    }

    public boolean hasProvider(String pName) {
        return mCallbacks.containsKey(pName);
    }

    public void register(String pName, Callback pCallback) {
        mCallbacks.put(pName, pCallback);
    }

    public Callback get(String pName) {
        return mCallbacks.get(pName);
    }

    /**
     * Returns the values in registration order. These are the same objects the map holds, so a
     * handler that fills them changes what getValue returns.
     */
    public Callback[] toArray() {
        return mCallbacks.values().toArray(new Callback[mCallbacks.size()]);
    }

    /**
     * Tries to get the value from the callback with the name. If no callback is
     * found for the name, null will be returned.
     *
     * @param pName of the callback
     * @return value of the callback
     */
    public String getValue(String pName) {
        Callback callback = get(pName);
        if(callback instanceof TextInputCallback) {
            return ((TextInputCallback) callback).getText();
        }

        if(callback instanceof NameCallback) {
            return ((NameCallback) callback).getName();
        }

        // An unset password gives null rather than an empty string.
        if(callback instanceof PasswordCallback) {
            char[] password = ((PasswordCallback) callback).getPassword();
            if(password != null) {
                return new String(password);
            }
        }

        // Only single-selection choices give a value: exactly one selected index maps to its
        // choice text. For example, choices [MD5, SHA1] with selection [1] give SHA1. No selection
        // at all gives null, and the default index does not count until setSelectedIndex is
        // called.
        if(callback instanceof ChoiceCallback) {
            ChoiceCallback choiceCallback = (ChoiceCallback) callback;
            if(!choiceCallback.allowMultipleSelections()) {
                int[] selection = choiceCallback.getSelectedIndexes();
                if(selection != null && selection.length == 1) {
                    return choiceCallback.getChoices()[selection[0]];
                }
            }
        }

        return null;
    }

    public boolean isEmpty() {
        return mCallbacks.isEmpty();
    }

    /**
     * Throws IllegalArgumentException for an unknown name, whereas getValue returns null for one.
     */
    public void setValue(String pName, String pValue) {
        Callback callback = get(pName);
        if(callback != null) {
            setValue(callback, pValue);
        } else {
            throw new IllegalArgumentException("No callback with name: " + pName);
        }
    }

    /**
     * Callback types other than the four handled here are ignored without error. A null value
     * throws NullPointerException for a PasswordCallback.
     */
    public void setValue(Callback pCallback, String pValue) {
        if(pCallback instanceof TextInputCallback) {
            ((TextInputCallback) pCallback).setText(pValue);
        } else if(pCallback instanceof NameCallback) {
            ((NameCallback) pCallback).setName(pValue);
        } else if(pCallback instanceof PasswordCallback) {
            ((PasswordCallback) pCallback).setPassword(pValue.toCharArray());
        } else if(pCallback instanceof ChoiceCallback) {
            ChoiceCallback choiceCallback = (ChoiceCallback) pCallback;
            List<String> choices = Arrays.asList(choiceCallback.getChoices());
            // indexOf matches exactly and is case-sensitive. For example, "sha1" against [MD5,
            // SHA1] gives -1, and the current selection is left unchanged.
            int index = choices.indexOf(pValue);
            if(index != -1) {
                choiceCallback.setSelectedIndex(index);
            }
        }
    }
}
