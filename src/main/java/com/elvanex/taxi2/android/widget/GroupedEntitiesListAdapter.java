/*
 * Flattens an ordered list of sections, each a header value with its list of children, into one
 * sequence of list rows, and serves them to a ListView with SectionIndexer support. getCount,
 * getItem, getItemViewType, getView and getSectionForPosition all walk the sections in the same
 * way. Each walk skips hidden sections, counts one row for a visible header and then childsCount
 * rows, which is 0 while a section is collapsed. Views come from two layouts and are bound through
 * Holder objects made by the HolderCreator, and each holder is kept in its view's tag for reuse.
 * Most mutators find a section by header equality and call notifyDataSetChanged, which first
 * re-sorts the sections when a header comparator is set.
 */
package com.elvanex.taxi2.android.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * G is the header type and C the child type, and each row is either one header or one child.
 */
public class GroupedEntitiesListAdapter<G, C> extends BaseAdapter implements SectionIndexer {
	
	private static final String TAG = GroupedEntitiesListAdapter.class.getName();

	/**
	 * These values are returned by getItemViewType and must stay in 0..1, because getViewTypeCount
	 * reports 2 types.
	 */
	protected static final int HEADER = 0;
	protected static final int CHILD = 1;

	/**
	 * Sections are kept in display order. SectionIndexer indices are indices into this list, and
	 * hidden sections are included.
	 */
	private final ArrayList<Section> mSectionsList = new ArrayList<Section>(3);
	private final int mGroupLayoutId;
	private final int mChildLayoutId;
	private final LayoutInflater mInflater;
	private final HolderCreator<G, C> mHolderCreator;
	/**
	 * When this is null, sections stay in the order they were added.
	 */
	private Comparator<G> mHeaderComparator;
	
	public GroupedEntitiesListAdapter(Context context, int groupLayoutId, int childLayoutId, HolderCreator<G, C> creator) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHolderCreator = creator;
		mGroupLayoutId = groupLayoutId;
		mChildLayoutId = childLayoutId;
	}
	
	public void setHeaderComparator(Comparator<G> comparator) {
		mHeaderComparator = comparator;
	}

	@Override
	public void notifyDataSetChanged() {
		// Sorting happens before super.notifyDataSetChanged, so observers read the rows in the new
		// order.
		if (mHeaderComparator != null && !mSectionsList.isEmpty()) {
			Collections.sort(mSectionsList, new Comparator<Section>() {

				@Override
				public int compare(Section lhs, Section rhs) {
					return mHeaderComparator.compare(lhs.header, rhs.header);
				}
			});
		}
		super.notifyDataSetChanged();
	}

	public void clear() {
		mSectionsList.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Removes the first child equal to the object, from the first section that holds one, and
	 * notifies only when something was removed.
	 */
	public void remove(C object) {
		for (Section section : mSectionsList) {
			if (section.removeChild(object)) {
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	protected HolderCreator<G, C> getCreator() {
		return mHolderCreator;
	}
	
	/**
	 * No check for an existing equal header is made. The header lookups below stop at the first
	 * section whose header is equal.
	 */
	public void addSection(G header, ArrayList<C> childs) {
		Section section = new Section(header);
		section.addChilds(childs);
		mSectionsList.add(section);
		notifyDataSetChanged();
	}
	
	/**
	 * Nothing is notified here, so the list shows the change at the next notifyDataSetChanged.
	 */
	public void updateSectionHeaderVisibility(G header, boolean isHeaderVisibleOnEmpty) {
		for (Section section : mSectionsList) {
			if (section.getHeader().equals(header)) {
				section.setHeaderVisible(isHeaderVisibleOnEmpty);
				break;
			}
		}
	}
	
	public void updateSectionVisibility(G header, boolean isVisible) {
		Log.d(TAG, header.toString() + ": " + String.valueOf(isVisible));
		for (Section section : mSectionsList) {
			if (section.getHeader().equals(header)) {
				Log.d(TAG, section.toString() + ": " + String.valueOf(isVisible));
				section.setVisible(isVisible);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Overrides the shown row count directly. The override lasts until the next add, remove, clear
	 * or toggle, which recomputes the count from the stored list. Keep it no larger than the
	 * stored children, because rows are read by index from that list.
	 */
	public void updateChildsCount(G header, int childsCount) {
		for (Section section : mSectionsList) {
			if (section.getHeader().equals(header)) {
				section.childsCount = childsCount;
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void updateSection(G header, C child) {
		for (Section section : mSectionsList) {
			if (section.getHeader().equals(header)) {
				section.addChild(child);
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Replaces the children. Passing notify false lets a caller batch several updates before one
	 * refresh.
	 */
	public void updateSection(G header, ArrayList<C> childs, boolean notify) {
		for (Section section : mSectionsList) {
			if (section.getHeader().equals(header)) {
				section.clear();
				section.addChilds(childs);
				if (notify) {
					notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	/**
	 * Drops every stored child equal to one of the new ones, then puts the new ones at the front,
	 * so a repeated entry moves to the top and is not stored twice. Example: [a, b, c] with [c, d]
	 * becomes [a, b] and then [c, d, a, b].
	 */
	public void updateSectionWithNew(G header, ArrayList<C> childs, boolean notify) {
		for (Section section : mSectionsList) {
			if (section.getHeader().equals(header)) {
				section.removeChilds(childs);
				section.addChildsBefore(childs);
				if (notify) {
					notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	public void clearSection(G header) {
		for (Section section : mSectionsList) {
			if (section.header.equals(header)) {
				section.clear();
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Returns a copy of the stored children, or null when no header matches.
	 */
	public ArrayList<C> getSection(G header) {
		for (Section section : mSectionsList) {
			if (section.getHeader().equals(header)) {
				return section.getChilds();
			}
		}
		return null;
	}
	
	public int getSectionCount() {
		return mSectionsList.size();
	}
	
	/**
	 * Example: section A has a visible header and 2 children, B is hidden, and C has a hidden
	 * header and 3 children. That gives 1+2 + 0 + 3 = 6 rows. A visible section with no children
	 * still adds 1 row when its header is shown.
	 */
	@Override
	public int getCount() {
		int count = 0;
		for (Section section : mSectionsList) {
			if (section.isVisible()) {
				if (section.childsCount() != 0) {
					if (section.isHeaderVisible()) {
						count++;
					}
					count += section.childsCount();
				} else {
					if (section.isHeaderVisible()) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Subtracts each section's row count from position until the position falls inside a section.
	 * With the sections from getCount, position 4 passes A's 3 rows to reach 1, skips B, and lands
	 * on child 1 of C. The result is null past the last row.
	 */
	@Override
	public Object getItem(int position) {
		Object obj = null;
		for (Section section : mSectionsList) {
			if (!section.isVisible()) {
				continue;
			}
			if (section.childsCount() > 0) {
				if (section.isHeaderVisible()) {
					if (position == 0) {
						obj = section.getHeader();
						break;
					} else {
						if (position > section.childsCount()) {
							position -= section.childsCount() + 1;
						} else {
							obj = section.getChild(position - 1);
							break;
						}
					}
				} else {
					if (position < section.childsCount()) {
						obj = section.getChild(position);
						break;
					} else {
						position -= section.childsCount();
					}
				}
			} else {
				if (section.isHeaderVisible()) {
					if (position == 0) {
						obj = section.getHeader();
						break;
					} else {
						position--;
					}
				}
			}
		}
		return obj;
	}

	/**
	 * The id is just the position, so ids change whenever rows shift.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Hook run on each header bind, on a new or recycled view, before the holder updates. It does
	 * nothing by default.
	 */
	protected void onBeforeSectionUpdate(Holder<Void, G> groupHolder, View convertView) {
		
	}
	
	/**
	 * Hook run on each child bind before the holder updates. It does nothing by default.
	 */
	protected void onBeforeChildUpdate(Holder<G, C> childHolder, View convertView) {
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder<Void, G> groupHolder;
		Holder<G, C> childHolder;
		for (final Section section : mSectionsList) {
			if (!section.isVisible()) {
				continue;
			}
			if (section.childsCount() > 0) {
				G header = section.getHeader();
				boolean isHeaderVisible = section.isHeaderVisible();
				if (position == 0 && isHeaderVisible) {
					if (convertView == null) {
						convertView = mInflater.inflate(mGroupLayoutId, parent, false);
						groupHolder = mHolderCreator.createHeaderHolder(convertView);
						convertView.setTag(groupHolder);
					} else {
						// The tag is cast to a header holder. This relies on the ListView
						// recycling views only within the type that getItemViewType reports.
						groupHolder = (Holder<Void, G>) convertView.getTag();
					}
					// Tapping a header toggles the section's children. The listener is set on
					// every bind, so a recycled header toggles the section it shows now.
					convertView.setOnClickListener(section.headerClickListener);
					convertView.setClickable(true);
					onBeforeSectionUpdate(groupHolder, convertView);
					groupHolder.update(null, header);
				} else if ((!isHeaderVisible && position < section.childsCount())
						|| (isHeaderVisible && position <= section.childsCount())) {
					if (convertView == null) {
						convertView = mInflater.inflate(mChildLayoutId, parent, false);
						childHolder = mHolderCreator.createChildHolder(convertView);
						convertView.setTag(childHolder);
					} else {
						childHolder = (Holder<G, C>) convertView.getTag();
					}
					onBeforeChildUpdate(childHolder, convertView);
					// When the header takes row 0, child rows are shifted by one. Example:
					// position 1 shows child 0.
					childHolder.update(header, section.getChild(isHeaderVisible ? position - 1 : position));
				} else {
					// Skips this section's rows. Example: a visible header with 2 children turns
					// position 5 into 5-1-2 = 2 for the next section.
					if (isHeaderVisible) {
						position--;
					}
					position -= section.childsCount();
					continue;
				}
			} else {
				// A section with no shown children contributes only its header row, if that is
				// visible.
				if (section.isHeaderVisible()) {
					if (position == 0) {
						G header = section.getHeader();
						if (convertView == null) {
							convertView = mInflater.inflate(mGroupLayoutId, parent, false);
							groupHolder = mHolderCreator.createHeaderHolder(convertView);
							convertView.setTag(groupHolder);
						} else {
							groupHolder = (Holder<Void, G>) convertView.getTag();
						}
						// Set on every bind, like the header above, for the section shown now.
						convertView.setOnClickListener(section.headerClickListener);
						onBeforeSectionUpdate(groupHolder, convertView);
						groupHolder.update(null, header);
						break;
					} else {
						position--;
					}
				}
				continue;
			}
			// Reached only after a header or child row of a non-empty section has been bound.
			break;
		}
		return convertView;
	}

	/**
	 * Header rows are disabled, so not every item is enabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Only child rows are enabled. Header rows react to clicks through their own view listener,
	 * not through the list's item click.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == CHILD;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Uses the same walk as getItem. It returns -1, Android's Adapter.IGNORE_ITEM_VIEW_TYPE, for a
	 * position past the last row.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = -1;
		for (final Section section : mSectionsList) {
			if (!section.isVisible()) {
				continue;
			}
			if (section.childsCount() > 0) {
				if (section.isHeaderVisible()) {
					if (position == 0) {
						type = HEADER;
						break;
					} else if (position > section.childsCount()) {
						position -= section.childsCount() + 1;
					} else {
						type = CHILD;
						break;
					}
				} else {
					if (position < section.childsCount()) {
						type = CHILD;
						break;
					} else {
						position -= section.childsCount();
					}
				}
			} else {
				if (section.isHeaderVisible()) {
					if (position == 0) {
						type = HEADER;
						break;
					} else {
						position--;
					}
				}
			}
		}
		return type;
	}
	
	/**
	 * Sums the row counts of all sections before the given index. Hidden sections add nothing but
	 * still use up an index. section must not exceed the number of sections. Example: index 2
	 * after A (3 rows) and a hidden B gives position 3.
	 */
	@Override
	public int getPositionForSection(int section) {
		int position = 0;
        for (int i = 0; i < section; i++) {
			Section item = mSectionsList.get(i);
			if (item.isVisible()) {
				if (item.childsCount() != 0) {
					if (item.isHeaderVisible()) {
						position++;
					}
					position += item.childsCount();
				} else {
					if (item.isHeaderVisible()) {
						position++;
					}
				}
			}
        }
        return position;
	}

	/**
	 * indexOf uses Section.equals, which compares only the adapter and the header. With equal
	 * headers it returns the index of the first such section. Positions past the end map to 0.
	 */
	@Override
	public int getSectionForPosition(int position) {
		Section sectionCur = null;
		for (final Section section : mSectionsList) {
			if (!section.isVisible()) {
				continue;
			}
			if (section.childsCount() > 0) {
				boolean isHeaderVisible = section.isHeaderVisible();
				if (position == 0 && isHeaderVisible) {
					sectionCur = section;
					break;
				} else if ((!isHeaderVisible && position < section.childsCount())
						|| (isHeaderVisible && position <= section.childsCount())) {
					sectionCur = section;
					break;
				} else {
					if (isHeaderVisible) {
						position--;
					}
					position -= section.childsCount();
					continue;
				}
			} else {
				if (section.isHeaderVisible()) {
					if (position == 0) {
						sectionCur = section;
						break;
					} else {
						position--;
					}
				}
				continue;
			}
		}
		return sectionCur != null ? mSectionsList.indexOf(sectionCur) : 0; 
	}

	/**
	 * Lists every section's header text, hidden ones included, so array indices match
	 * mSectionsList.
	 */
	@Override
	public Object[] getSections() {
		String sections[] = new String[mSectionsList.size()];
		int cur = 0;
		for (Section section : mSectionsList) {
			sections[cur] = section.getHeader().toString();
			cur++;
		}
		return sections;
	}

	/**
	 * Keeps the shown row count apart from the stored list, so that collapsing shows no children
	 * without discarding them.
	 */
	private final class Section {

		private final G header;
		private final ArrayList<C> childs = new ArrayList<C>(0);
		/**
		 * isHeaderVisible controls the header row, isVisible controls the whole section, and
		 * isChildVisible means the section is expanded.
		 */
		private boolean isHeaderVisible = true;
		private boolean isVisible = true;
		private boolean isChildVisible = true;
		/**
		 * Written by updateSize and also directly by updateChildsCount.
		 */
		public int childsCount = 0;
		private int tempCount = 0;

		/**
		 * Toggles the children. Collapsing shows 0 rows but keeps the stored children, so
		 * expanding restores the count from the list.
		 */
		private final View.OnClickListener headerClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, Section.this.toString());
				
				setChildVisible(!isChildVisible);
				updateSize();
				// Calls the outer adapter's notifyDataSetChanged, so the list re-sorts and
				// recounts its rows after the toggle.
				notifyDataSetChanged();
			}
		};

		public Section(G header) {
			this.header = header;
		}

		public G getHeader() {
			return header;
		}

		/**
		 * Returns a copy, so callers cannot change the stored list without going through
		 * updateSize.
		 */
		public ArrayList<C> getChilds() {
			return new ArrayList<C>(childs);
		}
		
		public void clear() {
			childs.clear();
			updateSize();
		}
		
		public int childsCount() {
			return childsCount;
		}
		
		/**
		 * A collapsed section keeps 0 rows; its children count again once it is expanded.
		 */
		private void updateSize() {
			// Example: 4 stored children give 4 rows while expanded and 0 while collapsed.
			childsCount = isChildVisible ? childs.size() : 0;
		}
		
		/**
		 * Reads the stored list, so the index is not limited by childsCount.
		 */
		public C getChild(int index) {
			return childs.get(index);
		}
		
		public void addChild(C child) {
			childs.add(child);
			updateSize();
		}
		
		/**
		 * removeAll drops every stored element equal to any given one, including repeats.
		 */
		protected void removeChilds(ArrayList<C> childs) {
			this.childs.removeAll(childs);
			updateSize();
		}
		
		/**
		 * Only the first equal element is removed. The count is recomputed only when one was
		 * found.
		 */
		protected boolean removeChild(C child) {
			boolean result = childs.remove(child);
			if (result) {
				updateSize();
			}
			return result;
		}
		
		public void addChilds(ArrayList<C> childs) {
			this.childs.addAll(childs);
			updateSize();
		}
		
		/**
		 * Either branch leaves the given children first, in their given order, ahead of any
		 * existing ones.
		 */
		public void addChildsBefore(ArrayList<C> childs) {
			if (this.childs.isEmpty()) {
				this.childs.addAll(childs);
			} else {
				this.childs.addAll(0, childs);
			}
			updateSize();
		}

		public void setHeaderVisible(boolean isHeaderVisible) {
			this.isHeaderVisible = isHeaderVisible;
		}
		
		public boolean isHeaderVisible() {
			return isHeaderVisible;
		}

		public boolean isVisible() {
			return isVisible;
		}
		
		public void setVisible(boolean isVisible) {
			this.isVisible = isVisible;
		}

		/**
		 * Equality and hash depend on the owning adapter and the header only, so sections with
		 * equal headers in one adapter are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((header == null) ? 0 : header.hashCode());
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Section other = (Section) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (header == null) {
				if (other.header != null)
					return false;
			} else if (!header.equals(other.header))
				return false;
			return true;
		}

		private GroupedEntitiesListAdapter<G, C> getOuterType() {
			return GroupedEntitiesListAdapter.this;
		}

		public boolean isChildVisible() {
			return isChildVisible;
		}

		/**
		 * Does not touch childsCount. Callers run updateSize afterwards, as the header listener
		 * does.
		 */
		public void setChildVisible(boolean isChildVisible) {
			this.isChildVisible = isChildVisible;
		}

	}

	/**
	 * Header holders are typed with Void and are always given null as the header argument.
	 */
	public interface Holder<G, C> {
		public void update(G header, C child);
	}

	/**
	 * Called once for each newly inflated view, and the returned holder is stored in that view's
	 * tag.
	 */
	public interface HolderCreator<G, C> {
		public Holder<Void, G> createHeaderHolder(View convertView);
		public Holder<G, C> createChildHolder(View convertView);
	}

	/**
	 * Remembers every holder it creates, so update() can reapply the subclass's settings to all of
	 * them. Each new holder gets those settings once, right after it is made.
	 */
	public static abstract class ConfigurableGroupedHolderCreator<G, C> 
	implements HolderCreator<G, C> {
		
		private ArrayList<Holder<Void, G>> mHeadersList = new ArrayList<Holder<Void, G>>(4);
		private ArrayList<Holder<G, C>> mChildsList = new ArrayList<Holder<G, C>>(4);

		/**
		 * Forgets the remembered holders but leaves their views as they are.
		 */
		public final void clear() {
			mHeadersList.clear();
			mChildsList.clear();
		}
		
		/**
		 * Call this after changing any setting that updateHeaderHolder or updateChildHolder
		 * applies.
		 */
		public final void update() {
			for (Holder<Void, G> header : mHeadersList) {
				updateHeaderHolder(header);
			}
			for (Holder<G, C> child : mChildsList) {
				updateChildHolder(child);
			}
		}
		
		@Override
		public final Holder<Void, G> createHeaderHolder(View convertView) {
			Holder<Void, G> holder = createHeaderHolderInner(convertView);
			updateHeaderHolder(holder);
			mHeadersList.add(holder);
			return holder;
		};
		
		@Override
		public final Holder<G, C> createChildHolder(View convertView) {
			Holder<G, C> holder = createChildHolderInner(convertView);
			updateChildHolder(holder);
			mChildsList.add(holder);
			return holder;
		};
		
		protected abstract Holder<Void, G> createHeaderHolderInner(View convertView);
		
		protected abstract Holder<G, C> createChildHolderInner(View convertView);

		protected abstract void updateHeaderHolder(Holder<Void, G> holder);

		protected abstract void updateChildHolder(Holder<G, C> holder);
		
	}

}
