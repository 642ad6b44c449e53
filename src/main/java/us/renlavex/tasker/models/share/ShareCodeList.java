/*
 * Wraps a list of code records, and the constructor keeps the passed list reference itself.
 */
package us.renlavex.tasker.models.share;

import com.example.broadlinksdkdemo.CodeInfo;

import java.util.List;

public class ShareCodeList {
    public List<CodeInfo> codeList;

    public ShareCodeList(List<CodeInfo> codeInfos)
    {
        this.codeList=codeInfos;
    }
}
