/*
 * Shows an address-picking screen: a text filter above a sectioned list of favorite, recently used
 * and searched places, plus a list of place categories that is shown while the filter is empty.
 * Typed text waits 300 ms, then passes through prepareQuery and search to a SearchTask, whose
 * callbacks fill placeStreetMap and the searched section; picking a category instead sets isObject
 * and runs a GeoObjectSearchTask with that category's query. Once a street is picked, its address
 * and a trailing space are written into the filter as activePlace, and any text typed after that
 * prefix is matched locally as a house number by sortByNumber. A chosen place becomes
 * selectedPlace and slides up a confirm panel, whose button passes it to the activity or the
 * parent fragment. Favorites and recent places come from DatabaseManager through loader 100, which
 * starts in onActivityCreated and is destroyed in onPause.
 */
package com.elvanex.taxi2.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elvanex.taxi2.android.R;
import com.elvanex.taxi2.android.Taxi2App;
import com.elvanex.taxi2.android.api.Client;
import com.elvanex.taxi2.android.api.model.Category;
import com.elvanex.taxi2.android.api.model.Place;
import com.elvanex.taxi2.android.api.model.Street;
import com.elvanex.taxi2.android.api.model.StreetHouse;
import com.elvanex.taxi2.android.content.DatabaseManager;
import com.elvanex.taxi2.android.util.FavoritesComparator;
import com.elvanex.taxi2.android.util.GeoObjectSearchTask;
import com.elvanex.taxi2.android.util.PlaceSearchTask;
import com.elvanex.taxi2.android.util.Utils;
import com.elvanex.taxi2.android.widget.CategoryAdapter;
import com.elvanex.taxi2.android.widget.PlacesListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public final class PlacesListFragment extends Fragment {

  /**
   * Callback for the host. onAttach picks it up only when the activity implements it;
   * onConfirmRequested also tries the parent fragment.
   */
  public interface OnPlaceSelectedListener {

    /**
     * Called with the confirmed selectedPlace when the OK button in the apply panel is pressed.
     * The value can be null if nothing has been selected.
     */
    void onPlaceSelected(Place place);

    /**
     * Asks the host to show a candidate on the map, for example the first house of a street or a
     * place built from a typed house number.
     */
    void showPlaceOnMap(Place place);
  }

  private static final String TAG = "com.elvanex.taxi2.android.fragment.PlacesListFragment";

  /**
   * Bundle key for the filter text. onSaveInstanceState writes it and onCreateView restores it
   * without running a search.
   */
  private static final String EXTRA_ADDRESS = "address";

  /**
   * Bundle key for isOnFavorites. The key string does not match the constant name, so look the key
   * up through this constant and never through its literal value.
   */
  private static final String EXTRA_FAVS_ON = "favsOff";

  /**
   * Links each street result to its Street record, which holds the house list. SearchTask fills it
   * while it iterates over streets, and the map overload of onSearchedPlaces replaces it.
   * onPlaceSelected and sortByNumber read it to list houses. A place with no entry is treated as
   * having no houses.
   */
  private final HashMap<Place, Street> placeStreetMap = new HashMap<Place, Street>(3);

  private ActionBarActivity activity;

  private EditText editText;

  private View layoutApply;

  /**
   * The place whose address is now the prefix of the filter text. onSearchedPlace sets it. While
   * it is set, afterTextChanged treats the text after the prefix as a house number. Removing
   * characters from the prefix clears it.
   */
  private Place activePlace;

  /**
   * The place the confirm panel will report. Set it only through setSelectedPlace, because that
   * method also animates the panel in or out.
   */
  private Place selectedPlace;

  private ListView listView;

  /**
   * Category list. It is visible only while the filter is empty and no category search is running.
   */
  public ListView listViewObject;

  public TextView categoryView;

  private PlacesListAdapter listAdapter;

  /**
   * The search now in flight. search() cancels it before it starts a new one, so only the latest
   * query can deliver results, and onPause cancels it too.
   */
  public SearchTask searchTask;

  ArrayList<Category> categories;

  /**
   * True once a category has been tapped. Later searches are then prefixed with categoryQuery, and
   * an empty filter reruns the category search instead of showing the category list again.
   */
  public boolean isObject;

  /**
   * Query string of the tapped category. It is sent alone when the filter is empty and is
   * prepended to the typed text otherwise.
   */
  private String categoryQuery;

  private String categoryTitle;

  /**
   * Holds this fragment so that anonymous listeners can hand it to GeoObjectSearchTask. Inside
   * those classes, a plain `this` would refer to the listener and not to the fragment.
   */
  private PlacesListFragment placesListFragment;

  /**
   * The latest category search. The empty-filter branch of afterTextChanged cancels it before
   * starting another.
   */
  private GeoObjectSearchTask geoObjectSearchTask;

  public ProgressBar progressBar;

  CategoryAdapter categoryAdapter;

  /**
   * Copy of the latest search result places. checkOnBack uses it to put the result list back after
   * a street was opened.
   */
  private ArrayList<Place> placesList = new ArrayList<Place>();

  /**
   * Controls whether favorites are loaded and whether their section is shown. It is saved across
   * recreation.
   */
  private boolean isOnFavorites = true;

  /**
   * When false, clearList does not refill the searched section with the app's current positions.
   */
  private boolean isCurPositionsVisible = true;

  private OnPlaceSelectedListener onPlaceSelectedListener;

  /**
   * Replacement words from resources, used by prepareQuery. They are loaded in onCreateView, so
   * prepareQuery must not run before the view has been created.
   */
  private String[] replaces;

  /**
   * The last query that returned at least one place. SearchTask writes it; search() only logs it.
   */
  public String query;

  /**
   * Item clicks on the main list. Only items that are Place objects are acted on; every other item
   * type is ignored.
   */
  private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Log.d(TAG, "onItemClick");
      Object o = parent.getItemAtPosition(position);
      if (o instanceof Place) {
        Place place = (Place) o;
        onPlaceSelected(place);
      }
    }
  };

  private final TextWatcher filterWatcher = new TextWatcher() {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      Log.d(TAG, "afterTextChanged");
      String st = s.toString();
      Log.d(TAG, st);

      // If the user deletes into the address prefix of activePlace, the picked street no longer
      // applies. The selection and the confirm panel are then dropped.
      if (activePlace != null && st.length() < activePlace.getAddress().length()) {
        setSelectedPlace(null);
        activePlace = null;
      }
      // An empty filter in normal mode brings the category list back and shows the default
      // sections. In category mode it reruns the bare category query.
      if (st.length() == 0) {
        if (!isObject) {
          listViewObject.setVisibility(View.VISIBLE);
          categoryView.setVisibility(View.VISIBLE);
          // A search that was posted earlier must not fire after the text is cleared. Otherwise it
          // would overwrite the default list.
          editText.removeCallbacks(searchRunnable);
          listAdapter.updateSectionVisibility(R.string.header_places_searched, false);
          clearList();
        } else {
          Log.d(TAG, categoryQuery);
          if (geoObjectSearchTask != null) {
            geoObjectSearchTask.cancel(true);
          }
          geoObjectSearchTask = new GeoObjectSearchTask(placesListFragment);
          geoObjectSearchTask.execute(categoryQuery);
        }
      } else if (st.length() < 2 && !isObject) {
        // One character in normal mode is too short to search. The pending search is dropped and
        // the default list is shown, but the categories stay hidden. In category mode a single
        // character still falls through to a search.
        editText.removeCallbacks(searchRunnable);
        clearList();
        listViewObject.setVisibility(View.GONE);
        categoryView.setVisibility(View.GONE);
        listAdapter.updateSectionVisibility(R.string.header_places_searched, false);
      } else {
        listViewObject.setVisibility(View.GONE);
        categoryView.setVisibility(View.GONE);
        // The text still starts with the picked street's address, so only the part after it is
        // taken as a house number. Example: with address "Main St", the text "Main St 1a" passes
        // "1a" to sortByNumber, and no server search is made.
        if (activePlace != null) {
          if (st.startsWith(activePlace.getAddress())) {
            // number changes
            st = st.substring(activePlace.getAddress().length()).trim();
            sortByNumber(st);
            return;
          } else if (st.equals(activePlace.getAddress())) {
            return;
          }
        }
        // Debounce: each keystroke cancels the earlier post, so search() runs only once the text
        // has gone unchanged for 300 ms.
        editText.removeCallbacks(searchRunnable);
        editText.postDelayed(searchRunnable, 300);
      }
    }
  };

  /**
   * Posted to editText by the text watcher, so search() runs on the UI thread.
   */
  private final Runnable searchRunnable = new Runnable() {

    @Override
    public void run() {
      search();
    }
  };

  /**
   * Loads the stored places off the UI thread. onLoadFinished hands them to fillPlaces, which
   * builds the favorites and recent sections.
   */
  private final LoaderManager.LoaderCallbacks<ArrayList<Place>> placesLoaderCallbacks =
                                                                                       new LoaderManager.LoaderCallbacks<ArrayList<Place>>() {

                                                                                         @Override
                                                                                         public Loader<ArrayList<Place>> onCreateLoader(
                                                                                                                                        int id,
                                                                                                                                        Bundle args) {
                                                                                           return new AsyncTaskLoader<ArrayList<Place>>(activity) {

                                                                                             @Override
                                                                                             public ArrayList<Place> loadInBackground() {
                                                                                               // Favorites go first and only when they are enabled;
                                                                                               // last-used places follow. fillPlaces later splits
                                                                                               // the list again by isFavorite, so this order only
                                                                                               // affects the order within each group.
                                                                                               ArrayList<Place> data = new ArrayList<Place>();
                                                                                               if (isOnFavorites) {
                                                                                                 data.addAll(DatabaseManager.getInstance()
                                                                                                                            .getFavorites());
                                                                                               }
                                                                                               data.addAll(DatabaseManager.getInstance()
                                                                                                                          .getLastUsed());
                                                                                               return data;
                                                                                             }
                                                                                           };
                                                                                         }

                                                                                         @Override
                                                                                         public void onLoadFinished(
                                                                                                                    Loader<ArrayList<Place>> loader,
                                                                                                                    ArrayList<Place> data) {
                                                                                           // A null result leaves the sections as they are.
                                                                                           if (data != null) {
                                                                                             fillPlaces(data);
                                                                                           }
                                                                                         }

                                                                                         @Override
                                                                                         public void onLoaderReset(
                                                                                                                   Loader<ArrayList<Place>> loader) {
                                                                                         }
                                                                                       };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fr_places_list, container, false);
    v.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        clearSearch();
      }
    });

    layoutApply = v.findViewById(R.id.layout_apply);
    layoutApply.setVisibility(View.INVISIBLE);
    layoutApply.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onConfirmRequested();
      }
    });

    categories = new ArrayList<Category>();
    // Saved for the anonymous click listener below, which must pass the fragment itself to
    // GeoObjectSearchTask.
    placesListFragment = this;

    // Each Category pairs a shown title with the query text sent to the search. The query strings
    // stay exactly as written, because search() prepends them to the folded user text.
    categories.add(new Category(getString(R.string.airports), "аирапарт "));
    categories.add(new Category(getString(R.string.railway_stations), "жт вакзал "));
    categories.add(new Category(getString(R.string.auto_stations), "автавакзал "));

    categories.add(new Category(getString(R.string.hotels), "гастиница"));
    categories.add(new Category(getString(R.string.hospitals), "бальница "));

    categories.add(new Category(getString(R.string.restaurants), "ристаран "));
    categories.add(new Category(getString(R.string.billiards), "бильярт "));
    categories.add(new Category(getString(R.string.bowling), "баулинг "));
    categories.add(new Category(getString(R.string.karaoke), "карааки "));
    categories.add(new Category(getString(R.string.clubs), "клуб "));
    categories.add(new Category(getString(R.string.stripClubs), "стрип"));

    categories.add(new Category(getString(R.string.saunas), "сауна "));
    categories.add(new Category(getString(R.string.parks), "парк "));
    categories.add(new Category(getString(R.string.schools), "шкала "));

    categories.add(new Category(getString(R.string.theaters), "тиатр "));
    categories.add(new Category(getString(R.string.cinema), "кинатиатр "));

    categories.add(new Category(getString(R.string.supermarkets), "супирмаркит "));
    categories.add(new Category(getString(R.string.markets), "ринак "));
    categories.add(new Category(getString(R.string.mvd), "гаи "));
    categories.add(new Category(getString(R.string.ministries), "министирства "));
    categories.add(new Category(getString(R.string.courts), "сут "));
    categories.add(new Category(getString(R.string.embassies), "пасальства "));

    editText = (EditText) v.findViewById(R.id.filter);
    editText.addTextChangedListener(filterWatcher);

    listView = (ListView) v.findViewById(R.id.list);
    listViewObject = (ListView) v.findViewById(R.id.object_list);
    progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
    categoryView = (TextView) v.findViewById(R.id.category);

    listView.setOnItemClickListener(clickListener);

    categoryAdapter =
                      new CategoryAdapter(inflater.getContext(), R.layout.list_item_category,
                                          categories);

    listAdapter = new PlacesListAdapter(inflater.getContext());
    listView.setAdapter(listAdapter);
    listViewObject.setAdapter(categoryAdapter);

    // On recreation the saved filter text is restored through updateEditText, which detaches the
    // watcher, so no search or list change is triggered. The favorites flag is restored too.
    if (savedInstanceState != null) {
      updateEditText(savedInstanceState.getString(EXTRA_ADDRESS));
      isOnFavorites = savedInstanceState.getBoolean(EXTRA_FAVS_ON, true);
    } else {
      updateEditText("");
    }
    // Loaded after the text is restored. No search can run before this point, because searches
    // only start from the posted searchRunnable.
    replaces = inflater.getContext().getResources().getStringArray(R.array.translation_street_replace);

    listViewObject.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A new task is created on each tap. The task instance from an earlier tap is not
        // cancelled here.
        geoObjectSearchTask = new GeoObjectSearchTask(placesListFragment);

        progressBar.setVisibility(View.VISIBLE);
        listViewObject.setVisibility(View.GONE);
        categoryView.setVisibility(View.GONE);
        // Hides the recent and favorite sections so that only the category results and the
        // progress bar are visible while the search runs.
        listAdapter.updateSectionVisibility(R.string.header_places_last, false);
        listAdapter.updateSectionVisibility(R.string.header_places_favs, false);
        categoryQuery = categories.get(position).getQuery();
        categoryTitle = categories.get(position).getTitle();
        isObject = true;
        geoObjectSearchTask.execute(categoryQuery);
        Log.d(TAG, "onItemClick");
      }
    });
    return v;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast assumes the host is an ActionBarActivity; any other host makes it throw.
    this.activity = (ActionBarActivity) activity;
    if (activity instanceof OnPlaceSelectedListener) {
      this.onPlaceSelectedListener = (OnPlaceSelectedListener) activity;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // initLoader alone does not start an AsyncTaskLoader that has no cached data, so forceLoad
    // makes it load now.
    getLoaderManager().initLoader(100, null, placesLoaderCallbacks).forceLoad();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the raw filter text. On restore, activePlace is not saved, so the address prefix is
    // treated as ordinary text afterwards.
    outState.putString(EXTRA_ADDRESS, editText.getText().toString());
    outState.putBoolean(EXTRA_FAVS_ON, isOnFavorites);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Hands the adapter the app's distance meter each time the fragment resumes, presumably so
    // that rows can show distances.
    listAdapter.setDistanceMeter(((Taxi2App) activity.getApplication()).getDistanceMeter());
  }

  @Override
  public void onPause() {
    super.onPause();
    // Loaders are destroyed on pause. onActivityCreated does not run again on resume, so the
    // stored places are reloaded only through refresh().
    getLoaderManager().destroyLoader(100);
    getLoaderManager().destroyLoader(102);
    if (searchTask != null) {
      searchTask.cancel(true);
    }
  }

  /**
   * Posted so that focus and the soft keyboard are requested after the pending layout. Does
   * nothing before onCreateView has set editText.
   */
  protected void showKeyboard() {
    Log.d(TAG, "showKeyboard");
    if (editText != null) {
      editText.post(new Runnable() {

        @Override
        public void run() {
          Log.d(TAG, "run");
          editText.requestFocus();
          InputMethodManager imm =
                                   (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
      });
    }
  }

  /**
   * Hides the keyboard both right away and for the window's later soft-input state. It then gives
   * selectedPlace to the activity if it is a listener, otherwise to the parent fragment if that is
   * one.
   */
  protected void onConfirmRequested() {
    InputMethodManager imm =
                             (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(),
                                InputMethodManager.HIDE_IMPLICIT_ONLY);
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    if (activity instanceof OnPlaceSelectedListener) {
      ((OnPlaceSelectedListener) activity).onPlaceSelected(selectedPlace);
    } else if (getParentFragment() instanceof OnPlaceSelectedListener) {
      ((OnPlaceSelectedListener) getParentFragment()).onPlaceSelected(selectedPlace);
    }
  }

  public void setOnSearchEditClickListener(View.OnClickListener listener) {
    editText.setOnClickListener(listener);
  }

  /**
   * Clears the favorites section at once. Enabling favorites again only sets the flag, and they
   * return with the next load, for example through refresh().
   */
  public void disableFavorites() {
    isOnFavorites = false;
    listAdapter.clearSection(R.string.header_places_favs);
  }

  public void enableFavorites() {
    isOnFavorites = true;
  }

  /**
   * Resets the filter without firing the watcher, drops the picked street and the selection, and
   * shows the default sections again.
   */
  protected void clearSearch() {
    updateEditText("");
    activePlace = null;
    setSelectedPlace(null);
    clearList();
  }

  /**
   * Shows the default view: the searched section is hidden, then refilled with the app's current
   * positions when they are allowed, and the recent and favorite sections are shown. Passing false
   * as isCurrentPosition makes the map overload apply the positions even when the filter is not
   * empty.
   */
  public void clearList() {
    listAdapter.updateSectionVisibility(R.string.header_places_searched, false);
    if (isCurPositionsVisible) {
      Taxi2App app = (Taxi2App) activity.getApplication();
      onSearchedPlaces(app.getCurrentPositions(), false);
    }
    listAdapter.updateSectionVisibility(R.string.header_places_last, true);
    if (isOnFavorites) {
      listAdapter.updateSectionVisibility(R.string.header_places_favs, true);
    }
  }

  public String getEditText() {
    return editText.getText().toString();
  }

  /**
   * Sets the text with the watcher detached, so code-driven changes never start a search or clear
   * activePlace. The cursor goes to the end, and null becomes "".
   */
  protected void updateEditText(String address) {
    if (editText != null) {
      if (address == null) {
        address = "";
      }
      editText.removeTextChangedListener(filterWatcher);
      Log.d(TAG, "updateEditText:" + address);
      editText.setText(address);
      editText.setSelection(address.length());
      editText.addTextChangedListener(filterWatcher);
    }
  }

  /**
   * Puts the address, the number if there is one, and a trailing space into the filter. Example:
   * address "Main St" with no number gives "Main St ", so typing "5" gives "Main St 5", and
   * afterTextChanged hands "5" to sortByNumber.
   */
  public void onSearchedPlace(Place place) {
    activePlace = place;
    if (!TextUtils.isEmpty(place.getNumber())) {
      updateEditText(String.format("%s %s", place.getAddress(), place.getNumber()) + " ");
    } else {
      updateEditText(place.getAddress() + " ");
    }
  }

  /**
   * A non-empty list replaces the searched section and hides the default sections. An empty list
   * or null puts the default sections back. The old searched entries are left in the adapter,
   * hidden.
   */
  public void onSearchedPlaces(ArrayList<Place> places) {
    if (places != null && !places.isEmpty()) {
      if (isOnFavorites) {
        listAdapter.updateSectionVisibility(R.string.header_places_favs, false);
      }
      listAdapter.updateSectionVisibility(R.string.header_places_last, false);
      listAdapter.updateSectionVisibility(R.string.header_places_searched, true);
      // Cleared before copying. A caller that passes placesList itself would therefore end up with
      // an empty list, which is why checkOnBack passes a copy.
      placesList.clear();
      placesList.addAll(places);
      Log.d(TAG, "placesList" + placesList);
      Log.d(TAG, "places" + places);
      listAdapter.addSection(R.string.header_places_searched, places);

      // One numbered result with no street data from the search: the street is looked up locally
      // by its server address, so the houses can still be listed.
      if (placeStreetMap.isEmpty() && places.size() == 1) {
        Place place = places.get(0);
        if (!TextUtils.isEmpty(place.getNumber())) {
          Street street = DatabaseManager.getInstance().findStreet(place.getServerAddress());
          if (street != null) {
            placeStreetMap.put(place, street);
          }
        }
      }
    } else {

      if (isOnFavorites) {
        listAdapter.updateSectionVisibility(R.string.header_places_favs, true);
      }
      listAdapter.updateSectionVisibility(R.string.header_places_last, true);
      listAdapter.updateSectionVisibility(R.string.header_places_searched, false);
    }
  }

  public void setVisibilityOnCurrentPositions(boolean visibility) {
    isCurPositionsVisible = visibility;
  }

  /**
   * Applies street results. A current-position batch is ignored once the user has typed something,
   * but any other batch replaces placeStreetMap. Places whose street has houses come first, in
   * HashMap iteration order, which is not fixed. Places without houses follow, sorted by server
   * address.
   */
  public void onSearchedPlaces(HashMap<Place, Street> placeStreetMap, boolean isCurrentPosition) {
    if (!isCurrentPosition || editText.getText().toString().length() == 0) {
      this.placeStreetMap.clear();
      this.placeStreetMap.putAll(placeStreetMap);

      ArrayList<Place> data = new ArrayList<Place>(placeStreetMap.keySet());
      final LinkedList<Place> placesWithoutHouses = new LinkedList<Place>();
      Iterator<Place> iterator = data.iterator();
      while (iterator.hasNext()) {
        Place place = iterator.next();
        Street street = this.placeStreetMap.get(place);
        // A place with no Street or with an empty house list is moved to the end, so streets that
        // can be opened into houses are listed first.
        if (street == null || street.getHousesList() == null || street.getHousesList().isEmpty()) {
          iterator.remove();
          placesWithoutHouses.add(place);
        }
      }
      if (!placesWithoutHouses.isEmpty()) {
        Collections.sort(placesWithoutHouses, new Comparator<Place>() {

          @Override
          public int compare(Place lhs, Place rhs) {
            // Null server addresses sort first and compare equal to each other. Other values
            // compare as strings.
            if (lhs.getServerAddress() == null) {
              return rhs.getServerAddress() == null ? 0 : -1;
            } else {
              if (rhs.getServerAddress() == null) {
                return 1;
              } else {
                return lhs.getServerAddress().compareTo(rhs.getServerAddress());
              }
            }
          }
        });
        data.addAll(placesWithoutHouses);
      }
      // Nothing to show, so the default sections return and placesList is emptied.
      if (data.isEmpty()) {
        placesList.clear();
        if (isOnFavorites) {
          listAdapter.updateSectionVisibility(R.string.header_places_favs, true);
        }
        listAdapter.updateSectionVisibility(R.string.header_places_last, true);
        listAdapter.updateSectionVisibility(R.string.header_places_searched, false);
      } else {
        placesList.clear();
        // placesList keeps every key, including places without houses, so checkOnBack can restore
        // the full list.
        placesList.addAll(placeStreetMap.keySet());
        if (isOnFavorites) {
          listAdapter.updateSectionVisibility(R.string.header_places_favs, false);
        }
        listAdapter.updateSectionVisibility(R.string.header_places_last, false);
        listAdapter.updateSectionVisibility(R.string.header_places_searched, true);
        listAdapter.addSection(R.string.header_places_searched, data);
      }
    }
  }

  /**
   * Clears the search and reloads favorites and recent places. restartLoader drops the old
   * loader's data, and forceLoad starts the new load.
   */
  public void refresh() {
    clearSearch();
    getLoaderManager().restartLoader(100, null, placesLoaderCallbacks).forceLoad();
  }

  /**
   * Each place is copied, favorites are sorted by FavoritesComparator, and the other places are
   * added in reverse of their order in data. Both sections are replaced.
   */
  protected void fillPlaces(ArrayList<Place> data) {
    final LinkedList<Place> favs = new LinkedList<Place>();
    final LinkedList<Place> last = new LinkedList<Place>();

    for (Place place : data) {
      if (place.isFavorite()) {
        favs.add(new Place(place));
      } else {
        // Inserting at the front reverses the order: with recent places A, B, C in data, the
        // section shows C, B, A.
        last.add(0, new Place(place));
      }
    }

    if (isOnFavorites) {
      Collections.sort(favs, new FavoritesComparator());
      listAdapter.addSection(R.string.header_places_favs, favs);
    }
    listAdapter.addSection(R.string.header_places_last, last);

    listAdapter.updateChildsCount(R.string.header_places_last, 0);
    // The filter already holds a searchable query, for example after a restore, so the default
    // sections and categories stay hidden under the search results.
    if (editText.getText().length() >= 2) {
      Log.d(TAG, "editText: " + editText.getText());
      listAdapter.updateSectionVisibility(R.string.header_places_favs, false);
      listAdapter.updateSectionVisibility(R.string.header_places_last, false);
      listViewObject.setVisibility(View.GONE);
      categoryView.setVisibility(View.GONE);

    }
  }

  public int getHeaderHeight() {
    // The list's top edge within its parent, which equals the height of everything laid out above
    // the list.
    return listView.getTop();
  }

  public Place getSelectedPlace() {
    return selectedPlace;
  }

  /**
   * A non-null place slides the apply panel up from one panel height below into place. Null slides
   * it back down and hides it when done, but only if it is showing. Before the first layout the
   * height is 0, so no slide is seen.
   */
  public void setSelectedPlace(Place place) {
    this.selectedPlace = place;
    if (place != null) {
      ViewHelper.setTranslationY(layoutApply, layoutApply.getHeight());
      layoutApply.setVisibility(View.VISIBLE);
      ViewPropertyAnimator.animate(layoutApply).translationY(0)
                          .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime))
                          .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                              layoutApply.setVisibility(View.VISIBLE);
                            }
                          }).start();
    } else {
      if (layoutApply.getVisibility() != View.INVISIBLE) {
        ViewHelper.setTranslationY(layoutApply, 0);
        ViewPropertyAnimator.animate(layoutApply).translationY(layoutApply.getHeight())
                            .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime))
                            .setListener(new AnimatorListenerAdapter() {

                              @Override
                              public void onAnimationEnd(Animator animation) {
                                layoutApply.setVisibility(View.INVISIBLE);
                              }
                            }).start();
      }
    }
  }

  /**
   * Back handling: if a street without a number is open and earlier results exist, the street is
   * dropped and the result list comes back. Returns true when the back press was used here.
   */
  public boolean checkOnBack() {
    boolean applied = false;
    if (activePlace != null && TextUtils.isEmpty(activePlace.getNumber()) && !placesList.isEmpty()) {
      activePlace = null;
      updateEditText("");
      // A copy is needed, because onSearchedPlaces clears placesList before it copies from the
      // argument.
      onSearchedPlaces(new ArrayList<Place>(placesList));
      applied = true;
    }
    return applied;
  }

  /**
   * A numbered place is selected at once. For a street, the filter shows its address, and if its
   * Street has a house list, every house is listed and the first one is shown on the map. A street
   * with no entry in placeStreetMap or no house list is selected as it is.
   */
  protected void onPlaceSelected(Place place) {
    onSearchedPlace(place);
    editText.requestFocus();

    if (TextUtils.isEmpty(place.getNumber())) {
      Street street = placeStreetMap.get(place);
      if (street != null) {
        ArrayList<StreetHouse> houses = street.getHousesList();
        if (houses == null) {
          setSelectedPlace(place);
        } else {
          ArrayList<Place> data = new ArrayList<Place>(houses.size());
          for (StreetHouse house : houses) {
            // Houses store coordinates as degrees times 100000, so a value of 5512345 becomes
            // 55.12345.
            Place hPlace =
                           new Place(house.getLatitudeE5() / 100000f,
                                     house.getLongitudeE5() / 100000f, null, place.getAddress(),
                                     place.getServerAddress(), false);
            hPlace.setNumber(house.getHouse());
            data.add(hPlace);
          }

          // An empty house list shows nothing on the map and leaves the searched section empty.
          if (onPlaceSelectedListener != null && !data.isEmpty()) {
            onPlaceSelectedListener.showPlaceOnMap(data.get(0));
          }

          listAdapter.addSection(R.string.header_places_searched, data);
        }
      } else {
        setSelectedPlace(place);
      }
    } else {
      setSelectedPlace(place);
    }
  }

  /**
   * Matches the typed house number against activePlace's street. If no street is known, one place
   * with that number at activePlace's position is made. Empty input lists every house. Otherwise
   * houses are filtered by substring after upper-casing. Whenever exactly one place results, it is
   * selected.
   */
  protected void sortByNumber(String st) {
    if (activePlace != null) {
      Street street = placeStreetMap.get(activePlace);
      if (street == null) {
        // number change
        ArrayList<Place> data = new ArrayList<Place>(1);
        Place hPlace =
                       new Place(activePlace.getLatitude(), activePlace.getLongitude(),
                                 activePlace.getTitle(), activePlace.getAddress(),
                                 activePlace.getServerAddress(), false);
        hPlace.setNumber(st);
        data.add(hPlace);
        if (onPlaceSelectedListener != null) {
          onPlaceSelectedListener.showPlaceOnMap(hPlace);
        }
        listAdapter.addSection(R.string.header_places_searched, data);
        if (data.size() == 1) {
          setSelectedPlace(data.get(0));
        }
      } else if (TextUtils.isEmpty(st)) {
        ArrayList<StreetHouse> houses = street.getHousesList();
        if (houses != null) {
          ArrayList<Place> data = new ArrayList<Place>(houses.size());
          for (StreetHouse house : houses) {
            Place hPlace =
                           new Place(house.getLatitudeE5() / 100000f,
                                     house.getLongitudeE5() / 100000f, null, activePlace.getAddress(),
                                     activePlace.getServerAddress(), false);
            hPlace.setNumber(house.getHouse());
            data.add(hPlace);
          }
          if (onPlaceSelectedListener != null && !data.isEmpty()) {
            onPlaceSelectedListener.showPlaceOnMap(data.get(0));
          }
          listAdapter.addSection(R.string.header_places_searched, data);
          if (data.size() == 1) {
            setSelectedPlace(data.get(0));
          }
        }
      } else {
        Taxi2App.log("sortByNumber (" + st + ")");
        // Matching is by substring, so "1" matches "1", "12" and "21A", and a longer input narrows
        // the list until one house is left and selected.
        st = st.toUpperCase();
        ArrayList<StreetHouse> houses = street.getHousesList();
        if (houses != null) {
          ArrayList<Place> data = new ArrayList<Place>(houses.size());
          for (StreetHouse house : houses) {
            String houseNumber = house.getHouse();
            if (houseNumber.contains(st) || houseNumber.equals(st)) {
              Place hPlace =
                             new Place(house.getLatitudeE5() / 100000f,
                                       house.getLongitudeE5() / 100000f, null,
                                       activePlace.getAddress(), activePlace.getServerAddress(),
                                       false);
              hPlace.setNumber(houseNumber);
              data.add(hPlace);
            }
          }
          if (data.isEmpty()) {
            // No house matches: the typed number is still offered as one place, with
            // Float.MIN_VALUE for both coordinates. Being the only item, it is selected below.
            Place hPlace =
                           new Place(Float.MIN_VALUE, Float.MIN_VALUE, null, activePlace.getAddress(),
                                     activePlace.getServerAddress(), false);
            hPlace.setNumber(st);
            data.add(hPlace);
            if (onPlaceSelectedListener != null) {
              onPlaceSelectedListener.showPlaceOnMap(hPlace);
            }
          } else if (onPlaceSelectedListener != null) {
            onPlaceSelectedListener.showPlaceOnMap(data.get(0));
          }
          listAdapter.addSection(R.string.header_places_searched, data);
          if (data.size() == 1) {
            setSelectedPlace(data.get(0));
          }
        }
      }
    }
  }

  /**
   * Moves a replacement word typed at the end of the query to the front. Nothing changes unless
   * the query has a space that is neither first nor last, or if the uppercased query starts with
   * every replacement. The matched form comes back uppercased.
   */
  protected String prepareQuery(String query) {
    int lastSpace = query.lastIndexOf(' ');
    if (lastSpace > 0 && lastSpace != query.length() - 1) {
      boolean startsWithAll = true;
      String upperQuery = query.toUpperCase();
      for (String replace : replaces) {
        // startsWithAll stays true only if the query starts with each replacement. If the array is
        // empty, it stays true and the query is returned unchanged.
        if (!upperQuery.startsWith(replace)) {
          startsWithAll = false;
        }
      }
      if (!startsWithAll) {
        // Utils.isNumeric decides this from the character after the last space. A numeric last
        // word means the word to replace is the one before it.
        boolean lastIsNumber = lastSpace != -1 && Utils.isNumeric(upperQuery, lastSpace + 1);
        if (!lastIsNumber) {
          String sub = upperQuery.substring(lastSpace + 1);
          for (String replace : replaces) {
            // Only uppercase entries can match, because sub comes from the uppercased query. For
            // example, with "AVENUE" in replaces, "main av" becomes "AVENUE MAIN". The first
            // matching entry wins.
            if (replace.startsWith(sub) || replace.equals(sub)) {
              // the last word starts a known replacement: put the full value first
              StringBuilder sb = new StringBuilder(replace);
              sb.append(' ').append(upperQuery.substring(0, lastSpace));
              query = sb.toString();
              break;
            }
          }
        } else {
          // Example: with "AVENUE" in replaces, "MAIN AV 12" has lastSpace 7 and prevSpace 4, so
          // sub is "AV" and the result is "AVENUE MAIN 12". If the query has only one space,
          // nothing is rewritten.
          int prevSpace = upperQuery.lastIndexOf(' ', lastSpace - 1);
          if (prevSpace > 0) {
            String sub = upperQuery.substring(prevSpace + 1, lastSpace);
            for (String replace : replaces) {
              if (replace.startsWith(sub) || replace.equals(sub)) {
                // the word before the number starts a known replacement: put the full value first
                StringBuilder sb = new StringBuilder(replace);
                sb.append(' ').append(upperQuery.substring(0, prevSpace)).append(upperQuery.substring(lastSpace));
                query = sb.toString();
                break;
              }
            }
          }
        }
      }
    }
    return query;
  }

  protected void search() {

    // prepareQuery may return an uppercase string, so the result is lowercased before folding.
    String queryNew = prepareQuery(editText.getText().toString().trim()).toLowerCase();

    Log.d(TAG, "placesListForSearch1" + placesList);
    Log.d(TAG, "queryNew1: " + queryNew);

    // Fold spelling variants into one form before sending. The category queries in onCreateView
    // are already written in this folded form, so a change to Utils.fold has to be matched there.
    queryNew = Utils.fold(queryNew);

    Log.d(TAG, "queryNew2: " + queryNew);

    if (query != null) {

      Log.d(TAG, "queryNew=queryTemp");

      Log.d(TAG, "placesListForSearch2" + placesList);

    }

    // Cancelling first keeps a slower earlier request from replacing newer results.
    if (searchTask != null) {
      searchTask.cancel(true);
    }
    searchTask = new SearchTask();

    if (isObject) {
      // In category mode the category's own query prefix goes in front of the user's text. Note
      // that the category's query strings mostly end in a space.
      queryNew = categoryQuery + queryNew;
    }
    Log.d(TAG, "queryNew3: " + queryNew);
    searchTask.start(queryNew);
  }

  /**
   * Hooks PlaceSearchTask into this fragment. It gets the app's Client and this activity, sends
   * the place list to onSearchedPlaces, and rebuilds placeStreetMap as the streets are iterated.
   */
  private final class SearchTask extends PlaceSearchTask {

    @Override
    protected Client getClient() {
      Taxi2App app = ((Taxi2App) activity.getApplication());
      return app.getClient();
    }

    @Override
    protected Context getContext() {
      return activity;
    }

    @Override
    protected void onSearchedPlaces(ArrayList<Place> data, String query) {
      // The query is kept only when it found something. The list is updated either way, and an
      // empty list puts the default sections back.
      if (!data.isEmpty()) {
        PlacesListFragment.this.query = query;
      }
      PlacesListFragment.this.onSearchedPlaces(data);
    }

    @Override
    protected void onStreetsIterationStart() {
      // Cleared at the start of each street pass, so entries from an earlier search can never be
      // matched against new places.
      placeStreetMap.clear();
    }

    @Override
    protected void onStreetsIteration(Place place, Street street) {
      placeStreetMap.put(place, street);
    }
  }

}
