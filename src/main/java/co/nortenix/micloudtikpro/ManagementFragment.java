/*
 * Shows a two-action management screen (add and view) whose labels, permissions and target
 * activities all depend on the host activity's title. onCreateView inflates the layout.
 * onActivityCreated then reads the title, relabels the two text views, derives four permission
 * flags from a comma-separated privilege list in default shared preferences, and attaches click
 * listeners. The image and the text of each action route to the same destination: add needs
 * canCreate, and view needs canView. The view screens for users, customers and cards also receive
 * canUpdate and canDelete as extras. When the needed flag is false, a short no-privilege toast
 * appears instead of navigation.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Every label, flag and destination is chosen by exact string equality between the activity title
 * and localized string resources, so the title must equal one of the management strings in the
 * current locale for anything here to apply.
 */
public class ManagementFragment extends android.support.v4.app.Fragment {
    /**
     * Kept from onCreateView so that onActivityCreated can look up child views; the fragment
     * lifecycle runs onCreateView first, so it is set by the time those lookups happen.
     */
    View rootView;
    /**
     * Set only when getActivity() returns non-null; each click handler checks it before building
     * intents or toasts.
     */
    Context                context;
    /**
     * Snapshot of the host activity's title, taken once; later title changes do not affect the
     * labels, flags or targets chosen here.
     */
    String                 title;
    /**
     * The four permission flags start false and can only become true in the privilege loop;
     * nothing resets them, so matches from different tokens accumulate.
     */
    Boolean                canCreate = false;
    Boolean                canView   = false;
    Boolean                canUpdate = false;
    Boolean                canDelete = false;

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // attachToRoot is false because the container only supplies layout parameters; the
        // fragment machinery attaches the returned view itself.
        rootView = inflater.inflate ( R.layout.l_660_managements, container, false );
        return rootView;
    }

    @Override
    public void onActivityCreated ( Bundle savedInstanceState ) {
        super.onActivityCreated ( savedInstanceState );

        // Two action pairs, an image and a label for adding and another for viewing; both members
        // of a pair get listeners with matching routing below.
        ImageView    img_add       = (ImageView) rootView.findViewById ( R.id.img_660_add );
        ImageView    img_view      = (ImageView) rootView.findViewById ( R.id.img_660_view );
        TextView     tv_add        = (TextView) rootView.findViewById ( R.id.tv_660_add );
        TextView     tv_view       = (TextView) rootView.findViewById ( R.id.tv_660_view );

        // Without an activity, context and title stay null and the labels keep the text from the
        // layout.
        if ( getActivity() != null ) {
            context = getActivity();
            title = getActivity().getTitle().toString();

            // Each section title selects its own pair of label strings; a title that matches none
            // of these, such as the users management title, leaves the layout's label text
            // unchanged.
            if ( title.equals ( getString ( R.string.customers_management ) ) ) {
                tv_add.setText ( R.string.create_customer );
                tv_view.setText ( R.string.view_customers );
            }

            if ( title.equals ( getString ( R.string.cards_management ) ) ) {
                tv_add.setText ( R.string.create_card_category );
                tv_view.setText ( R.string.view_card_category );
            }

            if ( title.equals ( getString ( R.string.supplies_management ) ) ) {
                tv_add.setText ( R.string.supply );
                tv_view.setText ( R.string.view_supplies );
            }

            if ( title.equals ( getString ( R.string.sales_management ) ) ) {
                tv_add.setText ( R.string.sale_cards );
                tv_view.setText ( R.string.view_sales );
            }

            if ( title.equals ( getString ( R.string.payment_management ) ) ) {
                tv_add.setText ( R.string.create_payment_paper );
                tv_view.setText ( R.string.view_payments );
            }

            if ( title.equals ( getString ( R.string.cash_management ) ) ) {
                tv_add.setText ( R.string.cash_process );
                tv_view.setText ( R.string.view_caches );
            }

            if ( title.equals ( getString ( R.string.returns_management ) ) ) {
                tv_add.setText ( R.string.return_ );
                tv_view.setText ( R.string.view_returns );
            }

            if ( title.equals ( getString ( R.string.damaged_management ) ) ) {
                tv_add.setText ( R.string.damage_process );
                tv_view.setText ( R.string.view_damaged );
            }
        }

        // Privileges are read under the key user_privs as a comma-separated list of codes and
        // compared token by token below.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences ( getContext() );
        // When the key is absent the default is a single space, which splits into the one token "
        // " that matches no code, so all flags stay false and every click shows the no-privilege
        // toast.
        String            userPriv          = sharedPreferences.getString ( "user_privs", " " );

        // Each code uses its tens digit for the section and its ones digit for the action: 1
        // create, 2 view, 3 update, 4 delete. Example on the customers screen with "21,22,24":
        // token 21 sets canCreate, 22 sets canView, 24 sets canDelete, and canUpdate stays false
        // because 23 is absent. Tokens are compared exactly, so a space after a comma makes a code
        // fail to match.
        for ( int i = 0; i < userPriv.split ( "," ).length; i++ ) {
            // The break ends the scan because all four flags are already true. Example on the
            // sales screen with "52,1": token 52 sets canView, then token 1 sets all four flags
            // and the loop stops.
            if ( userPriv.split ( "," )[i].equals ( "1" ) ) { // اگر کاربر مدیر سسیتم باشد تمام دسترسی ها باز است
                canCreate = true;
                canView = true;
                canUpdate = true;
                canDelete = true;
                break;
            }

            // A code counts only on the screen whose title it belongs to, so token 21 grants
            // nothing while the cards title is shown.
            if ( title.equals ( getString ( R.string.users_management ) ) ) {
                if ( userPriv.split ( "," )[i].equals ( "11" ) ) { canCreate = true; }
                if ( userPriv.split ( "," )[i].equals ( "12" ) ) { canView = true; }
                if ( userPriv.split ( "," )[i].equals ( "13" ) ) { canUpdate = true; }
                if ( userPriv.split ( "," )[i].equals ( "14" ) ) { canDelete = true; }
            }

            if ( title.equals ( getString ( R.string.customers_management ) ) ) {
                if ( userPriv.split ( "," )[i].equals ( "21" ) ) { canCreate = true; }
                if ( userPriv.split ( "," )[i].equals ( "22" ) ) { canView = true; }
                if ( userPriv.split ( "," )[i].equals ( "23" ) ) { canUpdate = true; }
                if ( userPriv.split ( "," )[i].equals ( "24" ) ) { canDelete = true; }
            }

            if ( title.equals ( getString ( R.string.cards_management ) ) ) {
                if ( userPriv.split ( "," )[i].equals ( "31" ) ) { canCreate = true; }
                if ( userPriv.split ( "," )[i].equals ( "32" ) ) { canView = true; }
                if ( userPriv.split ( "," )[i].equals ( "33" ) ) { canUpdate = true; }
                if ( userPriv.split ( "," )[i].equals ( "34" ) ) { canDelete = true; }
            }

            // From supplies onward only the create (x1) and view (x2) codes are checked, so
            // canUpdate and canDelete stay false on these screens unless code 1 is present.
            if ( title.equals ( getString ( R.string.supplies_management ) ) ) {
                if ( userPriv.split ( "," )[i].equals ( "41" ) ) { canCreate = true; }
                if ( userPriv.split ( "," )[i].equals ( "42" ) ) { canView = true; }
            }

            if ( title.equals ( getString ( R.string.sales_management ) ) ) {
                if ( userPriv.split ( "," )[i].equals ( "51" ) ) { canCreate = true; }
                if ( userPriv.split ( "," )[i].equals ( "52" ) ) { canView = true; }
            }

            if ( title.equals ( getString ( R.string.payment_management ) ) ) {
                if ( userPriv.split ( "," )[i].equals ( "61" ) ) { canCreate = true; }
                if ( userPriv.split ( "," )[i].equals ( "62" ) ) { canView = true; }
            }

            if ( title.equals ( getString ( R.string.cash_management ) ) ) {
                if ( userPriv.split ( "," )[i].equals ( "71" ) ) { canCreate = true; }
                if ( userPriv.split ( "," )[i].equals ( "72" ) ) { canView = true; }
            }

            if ( title.equals ( getString ( R.string.returns_management ) ) ) {
                if ( userPriv.split ( "," )[i].equals ( "81" ) ) { canCreate = true; }
                if ( userPriv.split ( "," )[i].equals ( "82" ) ) { canView = true; }
            }

            if ( title.equals ( getString ( R.string.damaged_management ) ) ) {
                if ( userPriv.split ( "," )[i].equals ( "91" ) ) { canCreate = true; }
                if ( userPriv.split ( "," )[i].equals ( "92" ) ) { canView = true; }
            }
        }

        // Each click reads the flags and the title as fixed above; they are not recomputed when
        // the click happens.
        img_add.setOnClickListener ( new View.OnClickListener() {
            @Override public void onClick ( final View v ) {
                // A null context means no activity was available in onActivityCreated, and the
                // click then does nothing, not even a toast.
                if ( context != null ) {
                    // With canCreate true but a title matching no branch, no activity starts and
                    // no toast appears.
                    if ( canCreate ) {
                        if ( title.equals ( getString ( R.string.users_management ) ) ) {
                            Intent intent = new Intent ( context, _670_Create_User.class );
                            startActivity ( intent );
                        }

                        // The customer and card-category create screens receive a caller extra
                        // with the value "660"; the other create targets get no extras from this
                        // listener.
                        if ( title.equals ( getString ( R.string.customers_management ) ) ) {
                            Intent intent = new Intent ( context, _700_Create_Customer.class );
                            intent.putExtra ( "caller", "660" );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.cards_management ) ) ) {
                            Intent intent = new Intent ( context, _720_Create_Card_Cat.class );
                            intent.putExtra ( "caller", "660" );
                            startActivity ( intent );
                        }

                        // Supplies, sales, payment, cash, returns and damaged each open their own
                        // activity with no extras.
                        if ( title.equals ( getString ( R.string.supplies_management ) ) ) {
                            Intent intent = new Intent ( context, _740_Supply.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.sales_management ) ) ) {
                            Intent intent = new Intent ( context, _760_Sale2.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.payment_management ) ) ) {
                            Intent intent = new Intent ( context, _790_Payment.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.cash_management ) ) ) {
                            Intent intent = new Intent ( context, _820_Cash.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.returns_management ) ) ) {
                            Intent intent = new Intent ( context, _850_Return.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.damaged_management ) ) ) {
                            Intent intent = new Intent ( context, _830_Damage.class );
                            startActivity ( intent );
                        }
                    }
                    else
                        Toast.makeText ( context, R.string.no_privilege, Toast.LENGTH_SHORT ).show();
                }
            }
        } );

        // Mirrors the image add listener so that tapping the label behaves like tapping the icon;
        // a target change in one listener needs the same change here to keep the two in step.
        tv_add.setOnClickListener ( new View.OnClickListener() {
            @Override public void onClick ( final View v ) {
                if ( context != null ) {
                    if ( canCreate ) {
                        if ( title.equals ( getString ( R.string.users_management ) ) ) {
                            Intent intent = new Intent ( context, _670_Create_User.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.customers_management ) ) ) {
                            Intent intent = new Intent ( context, _700_Create_Customer.class );
                            intent.putExtra ( "caller", "660" );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.cards_management ) ) ) {
                            Intent intent = new Intent ( context, _720_Create_Card_Cat.class );
                            intent.putExtra ( "caller", "660" );
                            startActivity ( intent );
                        }

                        // Unlike the image listener, this supplies branch also passes caller
                        // "660", so the supplies screen receives different extras depending on
                        // whether the icon or the label was tapped.
                        if ( title.equals ( getString ( R.string.supplies_management ) ) ) {
                            Intent intent = new Intent ( context, _740_Supply.class );
                            intent.putExtra ( "caller", "660" );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.sales_management ) ) ) {
                            Intent intent = new Intent ( context, _760_Sale2.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.payment_management ) ) ) {
                            Intent intent = new Intent ( context, _790_Payment.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.cash_management ) ) ) {
                            Intent intent = new Intent ( context, _820_Cash.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.returns_management ) ) ) {
                            Intent intent = new Intent ( context, _850_Return.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.damaged_management ) ) ) {
                            Intent intent = new Intent ( context, _830_Damage.class );
                            startActivity ( intent );
                        }
                    }
                    else
                        Toast.makeText ( context, R.string.no_privilege, Toast.LENGTH_SHORT ).show();
                }
            }
        } );

        // The view action requires canView; the users, customers and cards targets also receive
        // the update and delete flags.
        img_view.setOnClickListener ( new View.OnClickListener() {
            @Override public void onClick ( View v ) {
                if ( context != null ) {
                    if ( canView ) {
                        if ( title.equals ( getString ( R.string.users_management ) ) ) {
                            Intent intent = new Intent ( context, _690_View_Users.class );
                            // The extras carry the flag values derived above; for example, with
                            // codes "12,13" on the users screen the target receives can_update
                            // true and can_delete false.
                            intent.putExtra ( "can_update", canUpdate );
                            intent.putExtra ( "can_delete", canDelete );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.customers_management ) ) ) {
                            Intent intent = new Intent ( context, _710_View_Customers.class );
                            intent.putExtra ( "can_update", canUpdate );
                            intent.putExtra ( "can_delete", canDelete );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.cards_management ) ) ) {
                            Intent intent = new Intent ( context, _730_View_Card_Cat.class );
                            intent.putExtra ( "can_update", canUpdate );
                            intent.putExtra ( "can_delete", canDelete );
                            startActivity ( intent );
                        }

                        // Supplies, sales, returns and damaged view targets get no permission
                        // extras, matching the loop, which only sets their create and view flags.
                        if ( title.equals ( getString ( R.string.supplies_management ) ) ) {
                            Intent intent = new Intent ( context, _750_View_Supplies.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.sales_management ) ) ) {
                            Intent intent = new Intent ( context, _780_View_Sales.class );
                            startActivity ( intent );

                        }
                        // Payments and cash open the same activity and differ only in the title
                        // extra, which is taken from view_payments or view_caches.
                        if ( title.equals ( getString ( R.string.payment_management ) ) ) {
                            Intent intent = new Intent ( context, _810_View_Payment_Cashes.class );
                            intent.putExtra ( "title", getString ( R.string.view_payments ) );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.cash_management ) ) ) {
                            Intent intent = new Intent ( context, _810_View_Payment_Cashes.class );
                            intent.putExtra ( "title", getString ( R.string.view_caches ) );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.returns_management ) ) ) {
                            Intent intent = new Intent ( context, _860_View_Returns.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.damaged_management ) ) ) {
                            Intent intent = new Intent ( context, _840_View_Damages.class );
                            startActivity ( intent );
                        }
                    }
                    else
                        Toast.makeText ( context, R.string.no_privilege, Toast.LENGTH_SHORT ).show();
                }
            }
        } );

        // Mirrors the image view listener, so the icon and the label open the same screen with the
        // same extras; keep both in step when targets change.
        tv_view.setOnClickListener ( new View.OnClickListener() {
            @Override public void onClick ( View v ) {
                if ( context != null ) {
                    // As with the add label, a denied view shows the no-privilege toast, and an
                    // unmatched title with canView true does nothing.
                    if ( canView ) {
                        if ( title.equals ( getString ( R.string.users_management ) ) ) {
                            Intent intent = new Intent ( context, _690_View_Users.class );
                            intent.putExtra ( "can_update", canUpdate );
                            intent.putExtra ( "can_delete", canDelete );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.customers_management ) ) ) {
                            Intent intent = new Intent ( context, _710_View_Customers.class );
                            intent.putExtra ( "can_update", canUpdate );
                            intent.putExtra ( "can_delete", canDelete );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.cards_management ) ) ) {
                            Intent intent = new Intent ( context, _730_View_Card_Cat.class );
                            intent.putExtra ( "can_update", canUpdate );
                            intent.putExtra ( "can_delete", canDelete );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.supplies_management ) ) ) {
                            Intent intent = new Intent ( context, _750_View_Supplies.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.sales_management ) ) ) {
                            Intent intent = new Intent ( context, _780_View_Sales.class );
                            startActivity ( intent );

                        }
                        // Sharing one target means the title string is the only signal separating
                        // payments from cash there, so both resources need distinct text.
                        if ( title.equals ( getString ( R.string.payment_management ) ) ) {
                            Intent intent = new Intent ( context, _810_View_Payment_Cashes.class );
                            intent.putExtra ( "title", getString ( R.string.view_payments ) );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.cash_management ) ) ) {
                            Intent intent = new Intent ( context, _810_View_Payment_Cashes.class );
                            intent.putExtra ( "title", getString ( R.string.view_caches ) );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.returns_management ) ) ) {
                            Intent intent = new Intent ( context, _860_View_Returns.class );
                            startActivity ( intent );
                        }

                        if ( title.equals ( getString ( R.string.damaged_management ) ) ) {
                            Intent intent = new Intent ( context, _840_View_Damages.class );
                            startActivity ( intent );
                        }
                    }
                    else
                        Toast.makeText ( context, R.string.no_privilege, Toast.LENGTH_SHORT ).show();
                }
            }
        } );
    }
}
