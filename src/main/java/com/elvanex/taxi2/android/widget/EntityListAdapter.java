/*
 * Generic ArrayAdapter whose rows are drawn by holder objects from a supplied creator. getView
 * inflates the layout once per new row, stores the creator's holder in the view tag, and on each
 * bind calls onBeforeHolderUpdate and then the holder's update with the row's item. The bulk
 * methods switch notify-on-change off while they add, insert or clear, then send one
 * notifyDataSetChanged, which in ArrayAdapter also turns notify-on-change back on. merge adds
 * unknown items to the front and can swap known ones for their incoming instances.
 */
package com.elvanex.taxi2.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EntityListAdapter<T> extends ArrayAdapter<T> {

    private final LayoutInflater mInflater;
    private final EntityHolderCreator<T> mCreator;
    private int layoutId;

    public EntityListAdapter(Context context, int layoutResId, EntityHolderCreator<T> creator) {

        // The -1 text view id is not used by getView below, where rows are filled by holders
        // instead.
        super(context, layoutResId, -1);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mCreator = creator;
        this.layoutId = layoutResId;
    }

    public EntityListAdapter(Context context, List<T> values, int layoutResId, EntityHolderCreator<T> creator) {

        super(context, layoutResId, -1, values);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mCreator = creator;
        this.layoutId = layoutResId;
    }

    public LayoutInflater getInflater() {

        return mInflater;
    }

    public EntityHolderCreator<T> getCreator() {

        return mCreator;
    }

    /**
     * Copies the current items in order into a new list, which later changes to the adapter do not
     * affect.
     */
    public ArrayList<T> getAll() {

        final int count = getCount();
        final ArrayList<T> result = new ArrayList<T>(count);

        for (int index = 0; index < count; index++) {

            result.add(getItem(index));
        }

        return result;
    }

    /**
     * Each item goes in at the same index, so the items end up reversed: inserting [A, B] at 0
     * into [X] gives [B, A, X]. A null list is ignored.
     */
    public void insertAll(List<T> inputList, int index) {
        if(inputList != null) {
            setNotifyOnChange(false);
            for (T t : inputList) {
                insert(t, index);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
    }

    public void addAll(List<T> inputList) {
        if(inputList != null) {
            setNotifyOnChange(false);
            for (T t : inputList) {
                add(t);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the contents. A null list leaves the adapter empty and still sends the
     * notification.
     */
    public void fillAll(List<T> inputList) {

        setNotifyOnChange(false);
        clear();

        if (inputList != null) {

            for (T t : inputList) {

                add(t);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Works like fillAll for a list of a subtype of T, except that a null list leaves the current
     * items untouched.
     */
    public void addAllAncestors(List<? extends T> ancestorsList) {

        if (ancestorsList != null) {

            setNotifyOnChange(false);
            clear();

            for (T t : ancestorsList) {
                add(t);
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void merge(List<T> inputList, boolean update) {

        if (inputList != null) {

            if (isEmpty()) {

                fillAll(inputList);

            } else {

                setNotifyOnChange(false);
                // A snapshot taken before inserting, so only items that were there before the
                // merge count as existing.
                final ArrayList<T> thisList = getAll();
                boolean changed = false;

                for (T t : inputList) {

                    // Matching uses equals against the snapshot, so an item that was absent before
                    // and repeats in inputList is inserted each time it appears.
                    final int itemIndex = thisList.indexOf(t);

                    if (itemIndex == -1) {

                        // New items go to the front one by one, so several new ones appear in
                        // reverse input order: new [A, B] over [X] gives [B, A, X].
                        changed = true;
                        // Вставка вначале списка
                        insert(t, 0);

                    } else if (update) {

                        // The current position, which earlier front insertions have moved on
                        // from the snapshot's index.
                        final int position = getPosition(t);
                        // Removing and reinserting at the same index keeps the row's position but
                        // stores the incoming instance. That instance is equal to the old one yet
                        // may carry newer field values.
                        remove(t);
                        insert(t, position);
                    }
                }

                if (changed) {

                    notifyDataSetChanged();

                } else if (update) {

                    // Existing items were replaced in place, which is a change too.
                    notifyDataSetChanged();

                } else {

                    // Nothing changed; notify-on-change is only turned back on.
                    setNotifyOnChange(true);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EntityHolder<T> holder;

        // A recycled view already carries its holder in its tag, so the layout is inflated and a
        // holder created only for new rows.
        if (convertView == null) {

            convertView = mInflater.inflate(layoutId, parent, false);

            holder = mCreator.createHolder(convertView);
            convertView.setTag(holder);

        } else {

            holder = (EntityHolder<T>) convertView.getTag();
        }

        // A null holder, whether returned by the creator or read from a view without a holder tag,
        // leaves the row as inflated with no data bound.
        if (holder != null) {

            final T entity = getItem(position);

            onBeforeHolderUpdate(convertView, holder);
            holder.update(entity);
        }

        return convertView;
    }

    /**
     * Hook run before each bind. It is empty here, and subclasses can adjust the row view in it.
     */
    protected void onBeforeHolderUpdate(View convertView, EntityHolder<T> holder) {

    }

    public interface EntityHolderCreator<T> {

        /**
         * Создает связанный с переданным View объект-холдер
         *
         * @return объект, представляющий состояние View элемента списка
         */
        EntityHolder<T> createHolder(View convertView);
    }

    public interface EntityHolder<T> {

        /**
         * Обновляет состояние View элемента на основании переданных данных
         *
         * @param entity входные данные, представляющие состояние данных, используемых на UI
         *               элемента списка
         */
        void update(T entity);
    }

    /**
     * Creator that keeps every holder it makes, so a shared setting can later be pushed to all of
     * them through updateEntity.
     */
    public static abstract class ConfigurableHolderCreator<T> implements EntityHolderCreator<T> {

        /**
         * This list reaches rows already on screen. It only grows until clear() is called, after
         * which older holders are no longer updated.
         */
        private final ArrayList<EntityHolder<T>> mHoldersList = new ArrayList<EntityHolder<T>>();

        public final void clear() {

            mHoldersList.clear();
        }

        @Override
        public final EntityHolder<T> createHolder(View convertView) {

            // updateEntity runs right away, so a new holder gets the current settings before it is
            // first bound.
            final EntityHolder<T> holder = createHolderInner(convertView);
            mHoldersList.add(holder);
            updateEntity(holder);

            return holder;
        }

        /**
         * Reapplies updateEntity to every kept holder, for example after a shared setting changed.
         */
        public final void update() {

            for (EntityHolder<T> holder : mHoldersList) {

                updateEntity(holder);
            }
        }

        /**
         * Создает объект, отвечающий за логику отображения UI и обработки пользовательского ввода
         * элемента списка
         *
         * @param convertView View, используемое в адаптере списка для представления элемента списка
         * @return созданный объект
         */
        protected abstract EntityHolder<T> createHolderInner(View convertView);

        protected abstract void updateEntity(EntityHolder<T> holder);
    }
}
