package com.galmebex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.galmebex.android.R;

import org.json.JSONArray;

/**
 * This activity shows a news list.
 */
public class NewsActivity extends GalmebexActivity implements AdapterView.OnItemClickListener, FragmentManager.OnBackStackChangedListener {

   /**
    * The request code to get comments.
    */
   public static final int REQUEST_COMMENTS = 1;


   /**
    * Notifies the list fragment when the back stack becomes empty.
    */
   @Override
   public void onBackStackChanged() {
      // This runs after every back stack change. The list fragment receives action 31 only when
      // the stack has become empty, which happens once the last detail is removed.
      FragmentManager fragmentManager = getSupportFragmentManager();
      int backCount = fragmentManager.getBackStackEntryCount();
      if (backCount == 0) {
         NewsListFragment newsListFragment = (NewsListFragment)fragmentManager.findFragmentById(R.id.list);
         newsListFragment.performAction(GalmebexFragment.ACTION_TRACK_PAGE_VIEW);
      }
   }

   /**
    * Callback method to be invoked when an item in this AdapterView has been clicked.
    * @param parent: the AdapterView where the click happened.
    * @param view: the view within the AdapterView that was clicked.
    * @param position: the position of the view in the adapter.
    * @param id: the row id of the item that was clicked.
    */
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // get the fragment manager
      FragmentManager fragmentManager = getSupportFragmentManager();
      // pop the current detail from the stack
      fragmentManager.popBackStack();
      // get the news list fragment
      NewsListFragment newsListFragment = (NewsListFragment)fragmentManager.findFragmentById(R.id.list);
      // build the news detail fragment
      NewsDetailFragment newsDetailFragment = new NewsDetailFragment();
      // tell the fragment to retain its state
      newsDetailFragment.setRetainInstance(true);
      // configure the news detail fragment
      newsDetailFragment.setCollectionInfo(newsListFragment.getCollectionInfo());
      // position indexes the collection shared from the list fragment just above, so both
      // fragments must work on the same collection.
      newsDetailFragment.showItem(position);
      // launch the news detail fragment
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // The popBackStack request above is queued ahead of this transaction, so each click replaces
      // the open detail instead of stacking a second one.
      transaction.add(R.id.container, newsDetailFragment);
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      // Putting the transaction on the back stack lets Back remove the detail, and that triggers
      // onBackStackChanged.
      transaction.addToBackStack(null);
      transaction.commit();
   }

/* inherited from GalmebexActivity */

   /**
    * Called when a fragment action is received.
    * @param fragment: the fragment source of the action.
    * @param action: the action received.
    * @return true if the fragment activity does something with the action, or false if it does not.
    */
   @Override
   public boolean onFragmentAction(GalmebexFragment fragment, int action) {
      // Returning false tells the caller the action was not handled.
      if (fragment == null) {
         return false;
      }
      switch (action) {
         // ACTION_DETAIL_UPDATE refreshes the list's adapter; every other action goes to the base class.
         case NewsDetailFragment.ACTION_DETAIL_UPDATE:
            NewsListFragment listFragment = (NewsListFragment)getSupportFragmentManager().findFragmentById(R.id.list);
            listFragment.notifyDataSetChanged();
            return true;
         default:
            return super.onFragmentAction(fragment, action);
      }
   }

   /**
    * Called when the calling activity returns a result.
    * @param requestCode: the original request code.
    * @param resultCode: the result code.
    * @param intent: the returning intent.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      switch (requestCode) {
         case REQUEST_COMMENTS:
            NewsDetailFragment detail = (NewsDetailFragment)getSupportFragmentManager().findFragmentById(R.id.container);
            // Only RESULT_COMMENTS_INSERTED refreshes the shown detail. Without a detail fragment
            // nothing happens.
            if ((detail != null) && (resultCode == NewsCommentsActivity.RESULT_COMMENTS_INSERTED)) {
               detail.updateCurrentItem();
            }
            break;
         default:
            super.onActivityResult(requestCode, resultCode, intent);
            break;
      }
   }

   /**
    * Called when the activity is starting.
    * @param savedInstanceState: the Bundle containing the activity's previous state.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {

      // initialize the superclass
      super.onCreate(savedInstanceState);
      // set the view content
      setContentView(R.layout.news);
      // get the fragment manager
      FragmentManager fragmentManager = getSupportFragmentManager();
      // get the news list fragment
      NewsListFragment newsListFragment = (NewsListFragment)fragmentManager.findFragmentById(R.id.list);
      // tell the fragment to retain its state
      newsListFragment.setRetainInstance(true);

      // On recreation the retained list fragment keeps its collection. A null or empty collection
      // leaves a restored detail with no items to show, so the top back stack entry is popped.
      if ((savedInstanceState != null)) {
         JSONArray collection = newsListFragment.getCollectionInfo().getCollection();
            boolean isEmpty = false;
            if (collection == null) {
               isEmpty = true;
            } else if (collection.length() == 0) {
               isEmpty = true;
            }
            if (isEmpty) {
               fragmentManager.popBackStack();
            }
      }
      // associate to the back stack changed event
      fragmentManager.addOnBackStackChangedListener(this);
   }

}
