/*
 * Fragment subclass with an explicit public no-argument constructor, which INavigationItem
 * extends.
 */
package rf.taxisoft.driver.android_base;

import androidx.fragment.app.Fragment;

public class FixedFragment extends Fragment {


  public FixedFragment() {
    super();
  }
}
