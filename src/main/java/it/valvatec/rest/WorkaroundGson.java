package it.valvatec.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import it.taldalor.utility.DSLog;

import java.io.IOException;
import java.util.Collection;

/**
 * Gson factory that wraps every type adapter so a stray JSON array does not fail the whole parse.
 */
public class WorkaroundGson implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
        // Delegate adapter skips this factory, so reading through it does not recurse back here.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        // wraps the existing type adapter; an array found where a non-collection type is expected is logged and read as null
        return new TypeAdapter<T>() {
            @Override

            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // The value is read into a tree first so its shape can be checked before
                // conversion.
                JsonElement tree = elementAdapter.read(in);
                // Collection types (List, ArrayList, Set, ...) and arrays accept arrays here; any
                // other type gets null.
                if(tree.isJsonArray() && !Collection.class.isAssignableFrom(type.getRawType()) && !type.getRawType().isArray()){
                    DSLog.d(this.getClass().getSimpleName(),
                            "Errore "+tree.getClass().getSimpleName()+" "+ type.getRawType().getSimpleName() +
                            " " + type.getType().getClass().getSimpleName() + " " +tree.toString());
                    return null;
                }
                return delegate.fromJsonTree(tree);
            }
        }.nullSafe();
    }
}
