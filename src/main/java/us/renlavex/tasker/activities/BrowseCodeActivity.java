/*
 * Shows remote codes in a searchable tree of categories and passes on the code the user picks
 * through a paste screen. On creation a worker thread loads the stored codes and categories,
 * groups them and draws the tree. Meanwhile initData compares the server's crawl timestamp with
 * the cached one and, when they differ, chains downloads of all codes and then all categories,
 * stores them, regroups and redraws. mRemoteCodes and mRemoteCategories are shared between worker
 * threads and the UI thread, and assignCategory replaces mRemoteCategories with only the top-level
 * categories. Typing runs an off-thread search that shows the leaf categories whose codes match
 * every query word.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.gson.Gson;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.customviews.CategoryItemHolder;
import us.renlavex.tasker.customviews.RemoteItemHolder;
import us.renlavex.tasker.managers.ApiManager;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.CrawlingInfo;
import us.renlavex.tasker.models.RemoteCategory;
import us.renlavex.tasker.models.RemoteCode;
import us.renlavex.tasker.request.MyDataCallback;

public class BrowseCodeActivity extends BaseActivity implements TreeNode.TreeNodeClickListener {

    /**
     * Request code for the paste screen; onActivityResult forwards any OK result without checking
     * this code.
     */
    private static final int DISCREET_CODE_REQUEST_CODE = 27197;

    private ViewGroup containerView;
    private FloatingSearchView searchView;
    private AndroidTreeView tView;
    private TreeNode mRootTreeNode;
    /**
     * Server version fetched by initData; it is saved as the cached version only after both codes
     * and categories have been downloaded and grouped.
     */
    private CrawlingInfo mLatestCrawlingInfoModel;
    /**
     * Top-level categories after grouping, with deeper levels reached through subCategories; it
     * holds the ungrouped stored list until assignCategory runs.
     */
    private ArrayList<RemoteCategory> mRemoteCategories;
    private ArrayList<RemoteCode> mRemoteCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_code);
        
        containerView = (ViewGroup) findViewById(R.id.tree_container);
        searchView = (FloatingSearchView) findViewById(R.id.floating_search_view);
        mRootTreeNode = TreeNode.root();
        setupSearchView();

        // The locally stored lists are shown first. If either is empty, assignCategory is skipped
        // and the stored category list is displayed as it is. The grouping holds the activity's
        // lock, which assignCategory takes too, so the downloaded tree, grouped later, wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (BrowseCodeActivity.this) {
                    initData();
                    // A null list means nothing is stored yet; the tree then stays empty until a
                    // download finishes and redraws it.
                    if (mRemoteCodes == null || mRemoteCategories == null) {
                        return;
                    }
                    if (!mRemoteCodes.isEmpty() && !mRemoteCategories.isEmpty()) {
                        assignCategory(mRemoteCodes, mRemoteCategories);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayTree(true, false, mRemoteCategories);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result is passed on; when this activity is embedded in a parent, the parent
        // receives it, so it reaches the activity that started the outer one.
        if (resultCode == Activity.RESULT_OK) {
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, data);
            }
            else {
                getParent().setResult(Activity.RESULT_OK, data);
            }
        }
    }

    // ================================================ UI ============================================================

    private void setupSearchView() {
        if (searchView != null) {
            Drawable mBackgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
            // setBackground exists only from API 16, so older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                searchView.setBackgroundDrawable(mBackgroundDrawable);
            }
            else {
                searchView.setBackground(mBackgroundDrawable);
            }

            searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
                @Override
                public void onSearchTextChanged(String oldQuery, String newQuery) {
                    performSearch(newQuery.trim());
                }
            });

            searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
                @Override
                public void onFocus() {

                }

                @Override
                public void onFocusCleared() {
                    // Leaving the search box brings back the full, unfiltered tree.
                    displayTree(true, false, mRemoteCategories);
                }
            });
        }
    }

    // ========================================== Download & Synchronize ===============================================

    public void initData() {
        // A missing cached version means nothing has been downloaded yet, so the downloading
        // message is shown instead of the loading one.
        CrawlingInfo previousModel = CacheManager.getDiscreetCodeVersionObject();
        if (previousModel == null) {
            showDownloadingDialogInUIThread();
        }
        else {
            showLoadingDialogInUIThread();
        }

        // Load Local Client Data
        mRemoteCategories = DataManager.getInstance().getRemoteCategoryList();
        mRemoteCodes = DataManager.getInstance().getRemoteCodeList();

        // 1. Check vs Server
        ApiManager.getCrawlingInfo(BrowseCodeActivity.this, new MyDataCallback<CrawlingInfo>() {
            @Override
            public void success(CrawlingInfo model) {
                boolean needsUpdate;

                CrawlingInfo previousModel = CacheManager.getDiscreetCodeVersionObject();
                mLatestCrawlingInfoModel = model;
                // Any difference triggers a full download, not only a newer timestamp. For
                // example, cached 100 and server 120 downloads, cached 120 and server 100 also
                // downloads, and cached 100 and server 100 just closes the dialog.
                if (previousModel == null || previousModel.timestamp != model.timestamp)
                    needsUpdate = true;
                else needsUpdate = false;

                if (!needsUpdate) {
                    dismissDialog();
                }
                else {
                    showDownloadingDialogInUIThread();
                    retrieveAllRemoteCodesFromServer(); // 2. Load All RemoteCodes
                }
            }

            @Override
            public void failure(Throwable t) {
                dismissDialog();
                t.printStackTrace();
            }
        });
    }

    public void retrieveAllRemoteCodesFromServer() {

        ApiManager.getAllCommand(BrowseCodeActivity.this, new MyDataCallback <ArrayList<RemoteCode>> () {
            @Override
            public void success(final ArrayList<RemoteCode> models) {
                // An empty or missing code list ends the sync without saving the version, so the
                // next check still sees the old timestamp and downloads again.
                if(models == null || models.isEmpty()) {
                    dismissDialog();
                    return;
                }

                // The codes are stored on a new worker thread, which then chains the category
                // request.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mRemoteCodes = models;
                        DataManager.getInstance().addOrUpdateRemoteCode(models);
                        retrieveAllCategoriesFromServer(models);  // 3. Load All Categories
                    }
                }).start();
            }

            @Override
            public void failure(Throwable t) {
                dismissDialog();
                t.printStackTrace();
            }
        });
    }


    public void retrieveAllCategoriesFromServer( ArrayList<RemoteCode> codeModels){

        ApiManager.getAllCategories(BrowseCodeActivity.this, new MyDataCallback <ArrayList<RemoteCategory>> () {
            @Override
            public void success(final ArrayList<RemoteCategory> models) {
                if(models == null || models.isEmpty()) {
                    dismissDialog();
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DataManager.getInstance().addOrUpdateRemoteCategory(models);
                        // Grouping uses the freshly downloaded codes handed down from the previous
                        // step, not whatever mRemoteCodes holds now.
                        assignCategory(codeModels, models);

                        // Remember the version that has now been downloaded
                        CacheManager.saveDiscreetCodeVersionObject(mLatestCrawlingInfoModel);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayTree(true, false, mRemoteCategories);
                            }
                        });

                        dismissDialog();
                    }
                }).start();

            }

            @Override
            public void failure(Throwable t) {
                dismissDialog();
                t.printStackTrace();
            }
        });
    }

    /**
     * Links codes and categories in place and keeps only the top level. Each category's codeInfos
     * gets the codes whose category_id equals its _id. Categories with a blank category_id become
     * roots, and every other category gets the categories that point at it as subCategories.
     * Example: A (_id 1, no parent), B (_id 2, parent 1) and C (_id 3, parent 2) give roots [A],
     * A.subCategories [B] and B.subCategories [C]. A category whose parent id matches no category
     * is left out of the tree.
     */
    public synchronized void assignCategory(ArrayList<RemoteCode> codeModels, ArrayList<RemoteCategory> remoteCategories) {
        ArrayList<RemoteCategory> parentCategories = new ArrayList<RemoteCategory>();
        ArrayList<RemoteCategory> remainCategories = new ArrayList<RemoteCategory>();

        for (int k = 0; k < remoteCategories.size(); k++){
            ArrayList<RemoteCode> codeArray = new ArrayList<RemoteCode>();
            // Every code is scanned for each category, so the cost grows with categories times
            // codes.
            for (int z= 0; z < codeModels.size(); z++) {
                if (codeModels.get(z).category_id.equals(remoteCategories.get(k)._id)) {
                    codeArray.add(codeModels.get(z));
                }
            }

            remoteCategories.get(k).codeInfos = codeArray;
        }

        for (RemoteCategory remoteCategory : remoteCategories) {
            if (remoteCategory.category_id == null || remoteCategory.category_id.trim().isEmpty()) {
                parentCategories.add(remoteCategory);
            }
            else {
                remainCategories.add(remoteCategory);
            }
        }

        for(int i=0; i<remainCategories.size();i++){
            ArrayList<RemoteCategory> subCategories = new ArrayList<RemoteCategory>();
            // Scanning from the end adds the children in reverse of their list order.
            for ( int j = remainCategories.size()-1; j>=0; j--) {
                if (remainCategories.get(j).category_id.equals(remainCategories.get(i)._id)) {
                    subCategories.add(remainCategories.get(j));
                }
            }

            remainCategories.get(i).subCategories = subCategories;
        }

        // Roots get their children only here, because roots are never placed in remainCategories.
        for( RemoteCategory parentCategory : parentCategories) {
            ArrayList<RemoteCategory> subCategories = new ArrayList<>();
            for(RemoteCategory subCategory : remainCategories) {
                if (subCategory.category_id.equals(parentCategory._id)) {
                    subCategories.add(subCategory);
                }
            }

            parentCategory.subCategories = subCategories;
        }

        mRemoteCategories = parentCategories;
    }

    // ================================================ Tree Views ================================================

    private TreeNode fillCategory(TreeNode folder, ArrayList<RemoteCategory> remoteCategories) {
        // Returns the folder unchanged; subcategory nodes are added by the recursive buildTree
        // call that follows.
        return folder;
    }

    private TreeNode fillRemote(TreeNode folder, ArrayList<RemoteCode> remoteCodes) {
        for (RemoteCode remoteCode : remoteCodes) {
            TreeNode file = new TreeNode(remoteCode).setViewHolder(new RemoteItemHolder(this));
            folder.addChild(file);
        }
        return folder;
    }

    private void buildTree(ArrayList<RemoteCategory> remoteCategories, TreeNode root) {
        for (RemoteCategory category : remoteCategories) {
            TreeNode parentNode = new TreeNode(category).setViewHolder(new CategoryItemHolder(this));
            // A category with subcategories shows only those; its own codes are added only when it
            // has none.
            if (category.subCategories != null && !category.subCategories.isEmpty()) {
                TreeNode node = fillCategory(parentNode, category.getSubCategories());
                buildTree(category.getSubCategories(), node);
            }
            else {
                fillRemote(parentNode, category.getCodeInfos());
            }

            // Add to Root
            if (root != null) {
                // The node is attached after its children are built, so each level is complete
                // when it joins its parent.
                root.addChild(parentNode);
            }
        }
    }

    public void displayTree(boolean isFirstBuild, boolean isExpandAll, ArrayList<RemoteCategory> remoteCategories) {
        if (isFinishing() || containerView == null)
            return;

        // A null or empty list clears the display; for example, a search with no matches shows an
        // empty container.
        if (remoteCategories == null || remoteCategories.isEmpty()) {
            containerView.removeAllViews();
            return;
        }

        // Build Tree
        ArrayList<TreeNode> nodes = new ArrayList<>();
        // The children are copied into a separate list first, and only that copy is iterated while
        // deleting them from the root.
        nodes.addAll(mRootTreeNode.getChildren());
        for (TreeNode node : nodes) {
            mRootTreeNode.deleteChild(node);
        }
        buildTree(remoteCategories, mRootTreeNode);

        // Display UI
        tView = new AndroidTreeView(this, mRootTreeNode);
        tView.setDefaultAnimation(false);
        tView.setUse2dScroll(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        tView.setDefaultNodeClickListener(this);
        containerView.removeAllViews();
        containerView.addView(tView.getView());

        // Expand all when requested and the tree is small
        if (isExpandAll && mRootTreeNode.getChildren().size() <= 8) {
            tView.expandAll();
        }
    }

    @Override
    public void onClick(TreeNode node, Object value) {
        // Only code leaves react to taps here.
        if (value instanceof RemoteCode) {
            RemoteCode selectedCode = (RemoteCode) value;
            Intent intent = new Intent(this, PasteCodeActivity.class);
            // The code travels as JSON under this exact key, so the paste screen must read the
            // same key.
            intent.putExtra("BROSWE_SELECTED_CODE", new Gson().toJson(selectedCode));
            startActivityForResult(intent, DISCREET_CODE_REQUEST_CODE);
        }
    }

    // ******************************************** HUD *****************************************************************

    private void showLoadingDialogInUIThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any open dialog is closed first, so only one progress dialog shows at a time.
                dismissDialog();

                mMaterialDialog = new MaterialDialog.Builder(BrowseCodeActivity.this)
                        .title(R.string.plugin_name)
                        .content(R.string.loading_discreet_list)
                        .progress(true, 0)
                        .cancelable(false)
                        .show();
            }
        });
    }

    private void showDownloadingDialogInUIThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();

                // Not cancelable, so it stays until a later dismissDialog call from one of the
                // sync steps.
                mMaterialDialog = new MaterialDialog.Builder(BrowseCodeActivity.this)
                        .title(R.string.plugin_name)
                        .content(R.string.downloading_discreet_list)
                        .progress(true, 0)
                        .cancelable(false)
                        .show();
            }
        });
    }

    // ============================================ Search Algorithm ==============================================

    private void performSearch(final String queryString) {
        if(queryString.trim().length() <= 0) {
            displayTree(true, false, mRemoteCategories);
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Splitting on single spaces turns repeated spaces into empty parts, which the
                    // matcher counts as found.
                    String[] queryStringParts = queryString.trim().split(" ");
                    final ArrayList<RemoteCategory> searchResultArray = new ArrayList<>();

                    // Recursive Search
                    getSearchResultArray(searchResultArray, queryStringParts, mRemoteCategories, null);

                    // Results are shown only if the query is unchanged since the search started.
                    // It is checked on the UI thread, where the box holds the typed text.
                    // The comparison ignores case.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing() || searchView == null)
                                return;

                            String currentQuery = searchView.getQuery().trim();
                            if (currentQuery.equalsIgnoreCase(queryString)) {
                                displayTree(true, true, searchResultArray);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Walks the category tree depth-first and collects leaf categories, those without
     * subcategories, that hold at least one code whose title contains every query part. Each
     * category is added once even if several of its codes match. Matches are returned as a flat
     * list without their ancestors; parentCategory carries the top-level ancestor down the
     * recursion.
     */
    public void getSearchResultArray(ArrayList<RemoteCategory> searchResultArray,
                                     String[] query,
                                     ArrayList<RemoteCategory> searchArray,
                                     RemoteCategory parentCategory) {

        // Nothing is searched until both lists have been loaded.
        if (mRemoteCategories == null || mRemoteCategories.isEmpty())
            return;

        if (mRemoteCodes == null || mRemoteCodes.isEmpty())
            return;

        for (RemoteCategory obj : searchArray) {


            if (obj.subCategories == null || obj.subCategories.isEmpty()) {
                for (RemoteCode remoteCode : obj.codeInfos) {
                    // Titles are lowercased here and query parts inside the check, so matching
                    // ignores case; for example, the title "TV Power On" matches the query "power
                    // tv".
                    if (checkCodeTitleContainsQueryString(remoteCode.title.toLowerCase(), query)){
                        if (!searchResultArray.contains(obj)) {
                            searchResultArray.add(obj);
                        }
                    }
                }
            }
            else {
                if (parentCategory == null) {
                    getSearchResultArray(searchResultArray, query, obj.getSubCategories(), obj);
                }
                else {
                    getSearchResultArray(searchResultArray, query, obj.getSubCategories(), parentCategory);
                }
            }
        }
    }

    /**
     * Returns true only when every part is empty or occurs in the title, so all words must match.
     * For the title "tv power on" and the parts ["power", "", "tv"], all three count, giving 3 of
     * 3.
     */
    public boolean checkCodeTitleContainsQueryString(String title, String[] queryStringParts) {
        int containFound = 0;
        for (String aQuery : queryStringParts) {
            if (aQuery.length() <= 0 || title.contains(aQuery.toLowerCase())) {
                containFound++;
            }
        }
        return containFound == queryStringParts.length ? true : false;
    }

}
