/*
 * Lazily created, process-wide repository for CodeInfo rows with String id keys. A code can own
 * combo codes, which are rows whose parent_id equals its id. getById attaches those children to
 * the loaded code. createOrUpdate saves the children before the parent, merging each into any
 * stored row with the same id.
 */
package us.renlavex.tasker.db;

import android.content.Context;

import com.example.broadlinksdkdemo.CodeInfo;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CodeInfoRepository extends BaseRepository<CodeInfo, String> {

    private CodeInfoRepository(Context context) throws SQLException {
        super(CodeInfo.class, context);
    }

    private static CodeInfoRepository instance;

    public static CodeInfoRepository getInstance(Context context) {
        if(instance == null){
            try {
                instance = new CodeInfoRepository(context);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Queries parent_id = model.id AND parent_id IS NOT NULL and stores the result on the model as
     * well as returning it. A failed or empty result leaves comboCodes null rather than an empty
     * list.
     */
    public List<CodeInfo> getComboCodes(CodeInfo model){
        HashMap<String, Object> filterValues = new HashMap<>();
        filterValues.put("parent_id", model.id);
        List<String> nonNull = Arrays.asList("parent_id");
        model.comboCodes = getFilterResults(filterValues, nonNull);
        if (model.comboCodes == null || model.comboCodes.size() <= 0){
            model.comboCodes = null;
        }
        return model.comboCodes;
    }

    /**
     * Overrides the base lookup so every id lookup, including the one inside createOrUpdate, also
     * loads the code's children.
     */
    @Override
    public CodeInfo getById(String id){
        CodeInfo masterCode = super.getById(id);
        if (masterCode == null) return null;
        masterCode.comboCodes = getComboCodes(masterCode);
        return masterCode;
    }

    public CodeInfo getCodeInfoByCode(String code){
        // A null or blank code returns null without a query. Otherwise the result is the first row
        // with that code and a non-null id.
        if (code == null || code.trim().length() <=0) return null;
        HashMap<String, Object> filterValues = new HashMap<>();
        filterValues.put("code", code);
        List<String> nonNull = Arrays.asList("id");
        return getFirstFilterResult(filterValues, nonNull);
    }

    /**
     * Each combo code is saved through this same method, so nested combos are handled recursively
     * before the parent. The parent is then merged into its stored row, if one exists, or saved as
     * new. The returned flag reflects only the parent's save.
     */
    public boolean createOrUpdate(CodeInfo newModel){
        if (newModel.comboCodes != null){
            for (CodeInfo subcode : newModel.comboCodes) {
                createOrUpdate(subcode);
            }
        }

        CodeInfo existingModel = getById(newModel.id);
        if (existingModel == null){
            return super.createOrUpdate(newModel);
        } else {
            existingModel.update(newModel);
            return super.createOrUpdate(existingModel);
        }
    }


}
