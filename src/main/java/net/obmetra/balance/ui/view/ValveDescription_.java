/*
 * Inflates the valve_description layout into the panel and binds its child views to the fields of
 * ValveDescription. The constructor registers the instance as a listener on its own
 * OnViewChangedNotifier. onFinishInflate then inflates the layout once and fires that notifier,
 * which calls onViewChanged to look up each child view by id. build covers creation from code by
 * running onFinishInflate itself.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.obmetra.balance.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ValveDescription_ extends ValveDescription implements OnViewChangedListener {

	/**
	 * Ensures the layout is inflated only once, even if onFinishInflate runs both from build and
	 * from the framework.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public ValveDescription_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static ValveDescription build(Context context, AttributeSet attrs) {
		ValveDescription_ instance = new ValveDescription_(context, attrs);
		// A view created in code never gets the framework's onFinishInflate call, so build makes
		// that call itself to inflate the layout and bind the fields.
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.valve_description, this);
			// The lookup passed here resolves ids within this panel, and notifyViewChanged hands
			// it to onViewChanged.
			onViewChangedNotifier_.notifyViewChanged(id -> findViewById(id));
		}
		super.onFinishInflate();
	}

	private void init_() {
		// Registration goes to whichever notifier is currently installed, so this instance's own
		// notifier is installed for the call and the previous notifier is put back afterwards,
		// leaving the shared one unchanged.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each field gets the child with the matching id; an id missing from the layout leaves
		// that field null, and showData would then fail on it.
		valveDescPos = ((TextView) hasViews.findViewById(R.id.valve_desc_pos));
		valveDescModel = ((TextView) hasViews.findViewById(R.id.valve_desc_model));
		valveFlowfactorUnit = ((ColonTextView) hasViews.findViewById(R.id.valveFlowfactorUnit));
		valveDescManufacturer = ((TextView) hasViews.findViewById(R.id.valve_desc_manufacturer));
		valveDescKv = ((TextView) hasViews.findViewById(R.id.valve_desc_kv));
		valveDescSize = ((TextView) hasViews.findViewById(R.id.valve_desc_size));
	}

}
