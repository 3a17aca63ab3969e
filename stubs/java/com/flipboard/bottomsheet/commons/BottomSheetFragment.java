// Stand-in for Flipboard's bottomsheet-commons BottomSheetFragment (not served here): the app's
// fragments extend it but use only android.support.v4.app.Fragment's members.
package com.flipboard.bottomsheet.commons;

import android.support.v4.app.Fragment;

public class BottomSheetFragment extends Fragment {
}
