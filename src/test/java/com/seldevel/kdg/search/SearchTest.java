package com.seldevel.kdg.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.resources.SearchResultsAdapter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.backend.Catalog;

/** Job 18: the search bar's suggestions from three letters, the result grid, "no results", info on tap. */
@RunWith(AppRunner.class)
public class SearchTest {
  private static final String TITLE = "Spreewald Krimi";

  private AppDriver driver;
  private MainActivity main;
  private EditText input;

  private void start() {
    driver = new AppDriver();
    main = driver.startMain();
    input = (EditText) main.actionBarController.getRootView().findViewById(R.id.editText_action_bar_search);
  }

  private View search() {
    return main.findViewById(R.id.main_search_container);
  }

  private long requests(String method) {
    return driver.backend.requests().stream().filter(r -> r.contains("?m=" + method + "&")).count();
  }

  /** Types "Spr" letter by letter: nothing is asked before the third, then its suggestions are listed. */
  private ListView typeSpr() {
    driver.backend.clearRequests();
    input.append("S");
    input.append("p");
    AppDriver.run(500);
    assertEquals(0, requests("GetEPGAutoComplete"));
    input.append("r");
    ListView list = (ListView) search().findViewById(R.id.autocompl_list);
    assertTrue(AppDriver.until(5000, () -> list.getChildCount() > 0));
    assertEquals(1, requests("GetEPGAutoComplete"));
    assertEquals(TITLE + "\n", AppDriver.texts(list));
    return list;
  }

  /** The grid shows every airing of the title still to come on the stand-in, by start time. */
  private RecyclerView awaitResults() {
    RecyclerView grid = (RecyclerView) search().findViewById(R.id.recycler_home);
    assertTrue(AppDriver.until(5000, () -> grid.getAdapter() != null && grid.getChildCount() > 0));
    List<Long> expected = new ArrayList<>();
    for (Catalog.Programme p : driver.backend.catalog().programmes) {
      if (p.title().equals(TITLE) && p.end > System.currentTimeMillis()) expected.add(p.start);
    }
    expected.sort(null);
    SearchResultsAdapter results = (SearchResultsAdapter) grid.getAdapter();
    List<Long> shown = new ArrayList<>();
    for (int i = 0; i < results.getItemCount(); i++) shown.add(results.getProgramAt(i).getProgramStartTime().getTime());
    assertEquals(expected, shown);
    assertTrue(AppDriver.texts(grid).contains(TITLE + "\n20:15 - 22:00\n"));
    return grid;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // the info dialog draws the screen behind it
  public void phone() {
    start();
    AppDriver.tap(main.actionBarController.getRootView().findViewById(R.id.imageView_actionbar_search));
    assertTrue(input.isShown());
    assertFalse("the title gives way to the input", main.actionBarController.getRootView().findViewById(R.id.textView_actionbar_title).isShown());
    ListView suggestions = typeSpr();

    // a suggestion tap runs the search with it
    suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
    RecyclerView grid = awaitResults();
    assertEquals(TITLE, input.getText().toString());

    // a tap on a result opens its programme info
    AppDriver.tap(grid.getChildAt(0));
    AppDriver.run(500);
    DialogFragment info = (DialogFragment) main.getFragmentManager().findFragmentByTag("");
    assertTrue(AppDriver.texts(info.getDialog().getWindow().getDecorView()).contains(TITLE));
    info.dismiss();

    // a text that matches nothing
    input.setText("Zqxw");
    input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    View noResult = search().findViewById(R.id.search_no_found_container);
    assertTrue(AppDriver.until(5000, () -> noResult.isShown()));
    assertEquals("No results for \"Zqxw\" were found.\n", AppDriver.texts(noResult));
    assertEquals(0, grid.getChildCount());

    // the back button closes the search
    AppDriver.tap(main.actionBarController.getRootView().findViewById(R.id.button_actionbar_back));
    assertTrue(AppDriver.until(3000, () -> main.getFragmentManager().findFragmentById(R.id.main_search_container) == null));
    assertFalse(input.isShown());
  }

  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void tablet() {
    start();
    View bar = main.actionBarController.getRootView();
    View tabs = bar.findViewById(R.id.linearLayout_actionbar_tabs);
    AppDriver.tap(bar.findViewById(R.id.action_bar_search_block_stub));
    assertTrue(AppDriver.until(3000, () -> input.isShown() && input.hasFocus()));
    assertFalse(tabs.isShown());
    typeSpr();

    input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    awaitResults();

    // the clear button empties the text and the suggestions; back closes the search
    AppDriver.tap(bar.findViewById(R.id.imageView_actionbar_clear_search));
    assertEquals("", input.getText().toString());
    main.onBackPressed();
    assertTrue(AppDriver.until(3000, () -> tabs.isShown()));
    assertNull(main.getFragmentManager().findFragmentById(R.id.main_search_container));

    // a click on the search block closes an open search, and the block opens it again afterwards
    View block = bar.findViewById(R.id.action_bar_search_block_stub);
    AppDriver.run(1000); // the bar takes a click one second after the last
    AppDriver.tap(block);
    assertTrue(AppDriver.until(3000, () -> input.isShown() && input.hasFocus()));
    AppDriver.run(1000);
    block.performClick();
    assertTrue(AppDriver.until(3000, () -> tabs.isShown()));
    AppDriver.run(1000);
    AppDriver.tap(block);
    assertTrue(AppDriver.until(3000, () -> input.isShown() && input.hasFocus()));
  }
}
