/*
 * Full-text search screen: the user picks a date range and words, and matching pages come back
 * from the REST API into a RecyclerView. onViewCreated wires the views and presets the range to
 * the last two months. The two date pickers each update a displayed dd/MM/yyyy string, a
 * yyyy-MM-dd string sent to the API, and a day-precision Date used to check the range. The search
 * button clears the collected results and calls callSearch from offset 0; its asynchronous
 * callback appends each page to the shared list the adapter shows. Tapping a result hands
 * newspaper, edition, issue, description and page to the host EdicolaContainer.
 */
package it.taldalor.edicola.ricerca;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valvatec.rest.ApiEndPointHandler;
import it.valvatec.rest.model.edicola.Edition;
import it.valvatec.rest.model.edicola.NewsstandItem;
import it.valvatec.rest.model.ricerca.RicercaItem;
import it.valvatec.rest.model.ricerca.RicercaResponse;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Ricerca extends Fragment implements RicercaAdapter.ListItemClickListener {
	private static final String TAG = "RICERCA";
	private RecyclerView mRecyclerView;
	private RicercaAdapter mAdapter;
	private Button mButton;
	private LinearLayoutManager layoutManager;
	/**
	 * Holds only the page from the latest response, which is then copied into mAllListItem.
	 */
	private ArrayList<RicercaItem> mListItem;
	/**
	 * Every result received since the last search. The adapter is given this same list, so
	 * clearing it empties what is shown.
	 */
	private ArrayList<RicercaItem> mAllListItem=new ArrayList<RicercaItem>();
	private TextView mTextViewResult;
	public static final String HIGHLIGHT = "mark";
	private TextView dp_da, dp_a;
	/**
	 * API-format (yyyy-MM-dd) bounds of the range, sent with every search.
	 */
	private String dateFrom;
	private String dateTo;
	/**
	 * Scratch calendar shared by setup and both pickers; each overwrites it, so its value only
	 * matters right after a call sets it.
	 */
	private Calendar c;
	private int start = 0;
	/**
	 * Page size, meaning the number of results requested per call starting at offset start.
	 */
	private int row = 40;
	private DatePickerDialog datePickerDialog;
	/**
	 * Range bounds parsed back from dd/MM/yyyy text, so they sit at midnight and comparisons
	 * ignore the time of day.
	 */
	private Date startDate = null;
	private Date endDate = null;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private SimpleDateFormat sdfCall = new SimpleDateFormat("yyyy-MM-dd");
	private List<NewsstandItem> newspapers;
	private EditText mEditText;
	private boolean hasNextPage;

	public Ricerca() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_ricerca, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ApplicationDS mApplicationDS = (ApplicationDS) ((Activity) getContext())
				.getApplication();

		newspapers = mApplicationDS.getEdicolaItems();

		mEditText = view.findViewById(R.id.et_ricerca_parole);

		mButton = view.findViewById(R.id.button_cerca);
		mRecyclerView = view.findViewById(R.id.rv_ricerca);
		layoutManager = new LinearLayoutManager(getContext(),
				LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(layoutManager);

		mRecyclerView.setHasFixedSize(true);

		mTextViewResult = view.findViewById(R.id.tv_message_result);
		dp_da = view.findViewById(R.id.datepicker_da);
		dp_a = view.findViewById(R.id.datepicker_a);

		// The end defaults to today and the start to two months earlier. Calendar.add clamps the
		// day when the earlier month is shorter, so the 31st becomes that month's last day.
		c = Calendar.getInstance();
		String date_a = sdf.format(c.getTime());
		showDate(dp_a, date_a);
		String date_da = date_a;
		try {
			// Formatting and then parsing drops the time of day, which gives a midnight Date that
			// can be compared with the start.
			this.endDate = this.sdf.parse(date_a);
			dateTo = sdfCall.format(c.getTime());
			c.add(Calendar.MONTH, -2); // data 2
										// mesi
										// fa(partenza)
			date_da = sdf.format(c.getTime());
			startDate = sdf.parse(date_da);
			dateFrom = sdfCall.format(c.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		showDate(dp_da, date_da);
		dp_da.setOnClickListener(onDateDaClickListener);
		dp_a.setOnClickListener(onDateAClickListener);
		mButton.setOnClickListener(onCercaClickListener);
	}

	private View.OnClickListener onDateDaClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Date date_current = null;
			try {
				date_current = sdf.parse(dp_da.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// The dialog opens on the date currently shown in the field.
			c.setTime(date_current);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);
			int mYear = c.get(Calendar.YEAR);
			datePickerDialog = new DatePickerDialog(getContext(),
					R.style.DatePickerStyle, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// c.set changes only the year, month and day. The stored start comes
							// from formatted text, so it stays at midnight. Its order against the
							// end date is not checked here, only when searching.
							c.set(view.getYear(), view.getMonth(),
									view.getDayOfMonth());
							showDate(dp_da, sdf.format(c.getTime()));
							try {
								startDate = sdf.parse(sdf.format(c.getTime()));
								endDate = sdf.parse(dp_a.getText().toString());
							} catch (ParseException e) {
								e.printStackTrace();
							}

							dateFrom=sdfCall.format(c.getTime());
						}
					}, mYear, mMonth, mDay);
			datePickerDialog.show();
		}
	};

	private View.OnClickListener onDateAClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Date date_current = null;
			try {
				date_current = sdf.parse(dp_a.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			c.setTime(date_current);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);
			int mYear = c.get(Calendar.YEAR);
			datePickerDialog = new DatePickerDialog(getContext(),
					R.style.DatePickerStyle, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							c.set(view.getYear(), view.getMonth(),
									view.getDayOfMonth());
							Date picked = null;
							try {
								startDate = sdf.parse(dp_da.getText().toString());
								picked = sdf.parse(sdf.format(c.getTime()));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							// The end must come strictly after the start, so picking the same day
							// is rejected here. After a rejection, endDate, dateTo and the
							// displayed text keep their old values.
							if (picked.after(startDate)) {
								endDate = picked;
								showDate(dp_a, sdf.format(c.getTime()));
								dateTo=sdfCall.format(c.getTime());
								
								
							} else {
								alertErrore("inserire una data successiva a quella di partenza");
							}

						}
					}, mYear, mMonth, mDay);
			datePickerDialog.show();
		}
	};

	private View.OnClickListener onCercaClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Equal start and end dates pass this check, which allows a one-day range.
			if (endDate.after(startDate) || endDate.equals(startDate)) {
				if(!mEditText.getText().toString().trim().equals("")){
					// A new search drops the earlier results and notifies the adapter before the
					// request, so the old list disappears at once.
					mAllListItem.clear();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					start=0;
					callSearch(start, row);
				}else{
					alertErrore("Devi inserire almeno una parola");
					mEditText.setFocusable(true);
					mEditText.requestFocus();
				}
			} else {
				alertErrore("Inserire correttamente le date");
			}
		}
	};

	
	
	private void callSearch(int start, int row){
		// Always searches the first edition of the first newsstand item, so that list must hold at
		// least one item with an edition. Its edition code is passed in two parameters.
		final Edition edition=newspapers.get(0).getEditions().get(0);
		Call<RicercaResponse> call = ApiEndPointHandler
				.getApiService(getContext()).getSearch(
						edition.getNewspaper(),
						edition.getEdition(),
						edition.getEdition(),
						mEditText.getText().toString().trim(), dateFrom,
						dateTo, "true", HIGHLIGHT, start, row, "pages",
						ApiEndPointHandler.getDefaultParams(getContext()));
		Log.v("GC", "SEZIONI URL: " + call.request().toString());
		// Keeps the request offset for the callback, where it becomes the adapter position of the
		// inserted rows; after a new search it is 0.
		final int startpage=start;
		call.enqueue(new Callback<RicercaResponse>() {

			@Override
			public void onResponse(Call<RicercaResponse> call,
					Response<RicercaResponse> response) {
				if (response.isSuccessful()) {

					if (response.body().getStatus().equals("OK")) {
						
						// Only a response with at least one item enters this branch. An empty page
						// after earlier pages leaves the list as it is, while an empty first page
						// falls to the else-if and shows the message view.
						if(mAllListItem.size() >=0 && response.body().getResult().getData().getItems()!=null && response.body().getResult().getData().getItems().size()>0){
							mRecyclerView.setVisibility(View.VISIBLE);
							mTextViewResult.setVisibility(View.GONE);
							mListItem = new ArrayList<RicercaItem>();
							mListItem.addAll(response.body().getResult().getData().getItems());
							mAllListItem.addAll(mListItem);
							
							
							
							// The first page creates the adapter around mAllListItem; later pages
							// report only the newly appended range.
							if(mAdapter==null){
								mAdapter = new RicercaAdapter(
										getContext(), mAllListItem, Ricerca.this);
								mRecyclerView.setAdapter(mAdapter);
							}else{
								mAdapter.setNewList(mAllListItem);
								mAdapter.notifyItemRangeInserted(startpage, mListItem.size());
							}
							
							
							// Example: with 100 total articles and 40 received the flag is true;
							// it stays true while the received count is at most the total.
							if (mAllListItem.size() <= response.body()
									.getResult().getData().getTotalArticles()) {
								setHasNextPage(true);
							}else
								setHasNextPage(false);


						}else if(mAllListItem.size() ==0){
							mRecyclerView.setVisibility(View.GONE);
							mTextViewResult.setVisibility(View.VISIBLE);
							
						}
					}else{
						// A non-OK status or an HTTP error replaces the list with the message
						// view, whatever was shown before.
						mRecyclerView.setVisibility(View.GONE);
						mTextViewResult.setVisibility(View.VISIBLE);
					}
				} else {
					mRecyclerView.setVisibility(View.GONE);
					mTextViewResult.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onFailure(Call<RicercaResponse> call, Throwable t) {
				// Network or parsing failures only show a dialog; the views keep their previous
				// state.
				alertErrore("Si è verificato un errore, riprovare più tardi!");

			}
		});
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	/**
	 * Forwards the tapped result to the host activity, which must be an EdicolaContainer.
	 */
	@Override
	public void onListItemClick(String newspaper, String edition,
			String issue , String description , int page ) {

		((EdicolaContainer) getActivity()).apriIssue(
		newspaper ,
		 edition ,
		 issue ,
		 description ,
				page );

	}

	private void showDate(View v, String strDate) {
		((TextView) v).setText(strDate);
	}
	
	/**
	 * Shows msg in a non-cancelable dialog titled with the app name; only its OK button closes it.
	 */
	private void alertErrore(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getContext());
		builder.setTitle(R.string.app_name);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
	
	private void setHasNextPage(boolean hasNextPage) {
		this.hasNextPage = hasNextPage;
	}
	
	private boolean getHasNextPage() {
		return this.hasNextPage;
	}
	
	


}
