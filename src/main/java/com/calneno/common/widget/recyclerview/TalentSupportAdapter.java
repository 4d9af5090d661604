/*
 * Maps each item to a holder class and creates holders by reflection. Registering a holder gives
 * it a view type equal to its index in a list of holder classes. That type is recorded under the
 * item class named by the holder's type argument, or under an integer item type. getItemViewType
 * looks an item up by item type, then by exact class, then by the first registered class it is an
 * instance of. onCreateViewHolder inflates the holder's annotated layout and calls its View
 * constructor, and onBindViewHolder hands the holder its item; an item with no match throws.
 */
package com.calneno.common.widget.recyclerview;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list adapter for items of several classes, each shown by the holder registered for it.
 * <p>
 * {@link #register(Class)} binds a holder to the item class in its type argument
 * (e.g. {@code FooHolder extends TalentSupportHolder<Foo>} shows Foo items and their subclasses).
 * {@link #register(Class, int)} binds a holder to an item type, for items that are
 * {@link ItemTypeProvider}s; such an item falls back to the holder of its class.
 */
public class TalentSupportAdapter extends RecyclerView.Adapter<TalentSupportHolder> {

    /**
     * The index in this list is the view type, so each holder class keeps one view type however
     * often it is registered.
     */
    private final List<Class<? extends TalentSupportHolder>> holderClasses = new ArrayList<>();
    /**
     * Insertion order matters for the instance fallback. With Animal registered before Dog, a
     * Poodle extending Dog gets Animal's holder: the exact lookup misses, and Animal is tried
     * first.
     */
    private final Map<Class<?>, Integer> viewTypeByDataClass = new LinkedHashMap<>();
    private final SparseIntArray viewTypeByItemType = new SparseIntArray();
    private final List<Object> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public void register(Class<? extends TalentSupportHolder> holderClass) {
        // Registering a second holder for the same item class replaces the first mapping but keeps
        // that key's place in the iteration order.
        viewTypeByDataClass.put(dataClassOf(holderClass), viewTypeOf(holderClass));
    }

    public void register(Class<? extends TalentSupportHolder> holderClass, int itemType) {
        viewTypeByItemType.put(itemType, viewTypeOf(holderClass));
    }

    private int viewTypeOf(Class<? extends TalentSupportHolder> holderClass) {
        // Checked here, so a missing layout fails at registration rather than when the first
        // holder is created.
        if (holderClass.getAnnotation(HolderLayout.class) == null) {
            throw new IllegalArgumentException(holderClass.getName() + " has no @HolderLayout");
        }
        int index = holderClasses.indexOf(holderClass);
        if (index < 0) {
            holderClasses.add(holderClass);
            index = holderClasses.size() - 1;
        }
        return index;
    }

    private static Class<?> dataClassOf(Class<?> holderClass) {
        Class<?> c = holderClass;
        // Walks up from the holder class to the class that directly extends TalentSupportHolder
        // with a type argument, since an intermediate holder subclass may be the one that names
        // the item type.
        while (c != null && c != TalentSupportHolder.class) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == TalentSupportHolder.class) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    return (Class<?>) arg;
                }
                if (arg instanceof ParameterizedType) {
                    // A parameterized argument such as List<String> maps to its raw class, List.
                    return (Class<?>) ((ParameterizedType) arg).getRawType();
                }
                // A type variable or wildcard has no class to use, so the search stops and Object
                // is returned.
                break;
            }
            c = c.getSuperclass();
        }
        // Object matches every non-null item in getItemViewType's instance fallback.
        return Object.class;
    }

    /** Shows the items, replacing those shown before. */
    public void setData(List<?> data) {
        items.clear();
        if (data != null) {
            // Copies the items; null clears the list.
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof ItemTypeProvider) {
            // -1 marks an item type with no registered holder, and such an item falls through to
            // the class lookups.
            int viewType = viewTypeByItemType.get(((ItemTypeProvider) item).getItemType(), -1);
            if (viewType >= 0) {
                return viewType;
            }
        }
        if (item != null) {
            Integer exact = viewTypeByDataClass.get(item.getClass());
            if (exact != null) {
                return exact;
            }
            for (Map.Entry<Class<?>, Integer> entry : viewTypeByDataClass.entrySet()) {
                if (entry.getKey().isInstance(item)) {
                    return entry.getValue();
                }
            }
        }
        // Reached for a null item, or for one matching neither its item type nor any registered
        // class.
        throw new IllegalStateException("No holder registered for item " + item + " at " + position);
    }

    @NonNull
    @Override
    public TalentSupportHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Class<? extends TalentSupportHolder> holderClass = holderClasses.get(viewType);
        int layoutId = holderClass.getAnnotation(HolderLayout.class).value();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        TalentSupportHolder holder;
        try {
            // Holders need a constructor taking only the item View; any visibility works because
            // it is made accessible.
            Constructor<? extends TalentSupportHolder> constructor = holderClass.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            holder = constructor.newInstance(itemView);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create " + holderClass.getName(), e);
        }
        // initViews runs once the holder is constructed and before any bind.
        holder.initViews();
        // Only holders created while a listener is set get a click handler. The field is read
        // again at click time, so a later setOnItemClickListener changes the listener those
        // holders call, and null silences them.
        if (onItemClickListener != null) {
            final TalentSupportHolder h = holder;
            itemView.setOnClickListener(v -> {
                int position = h.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                    // The item is looked up at click time, so it is the one currently at that
                    // position.
                    onItemClickListener.onItemClick(v, new ClickInfo(position, items.get(position)));
                }
            });
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull TalentSupportHolder holder, int position) {
        // The item is set before onBind, so onBind can use it.
        holder.data = items.get(position);
        holder.onBind();
    }

    @Override
    public void onViewRecycled(@NonNull TalentSupportHolder holder) {
        // The holder does its own cleanup before the base class finishes recycling it.
        holder.onRecycled();
        super.onViewRecycled(holder);
    }
}
