/*
 * Shows a list of banks in a RecyclerView, one bank_item row per BankItem, and passes the item of
 * a tapped row to an OnBankClickListener. setBanks replaces the whole list and refreshes every
 * row; the RecyclerView then calls onCreateViewHolder to inflate rows and onBindViewHolder to fill
 * each one from the list by position. Each row shows the bank name, a currency label and a logo
 * that ImageUtils fetches in the background, with the drawable R.drawable.bank as placeholder. The
 * view holder is an inner class, so its click handler reads the adapter's current list and
 * listener directly.
 */
package rf.taxisoft.driver.android_base.views.adapters;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.utils.ImageUtils;

public class BankListAdapter extends RecyclerView.Adapter<BankListAdapter.BankViewHolder> {

    /**
     * May be null; clicks are then ignored.
     */
    private final OnBankClickListener listener;
    /**
     * Starts empty so getItemCount returns 0 before setBanks is called, and setBanks never stores
     * null here.
     */
    private List<BankItem> banks = new ArrayList<>();

    public interface OnBankClickListener {
        void onBankClick(BankItem bank);
    }

    /**
     * Immutable row data; the rows only read the name, image URL and the two currency fields,
     * while id and linkWorkerBank travel with the item to whoever handles the click.
     */
    public static class BankItem {
        private final int id;
        private final String bankName;
        private final String imageUrl;
        private final String currencyCode;
        private final String currencySign;
        private final String linkWorkerBank;

        public BankItem(int id, String bankName, String imageUrl, String currencyCode, String currencySign, String linkWorkerBank) {
            this.id = id;
            this.bankName = bankName;
            this.imageUrl = imageUrl;
            this.currencyCode = currencyCode;
            this.currencySign = currencySign;
            this.linkWorkerBank = linkWorkerBank;
        }

        public int getId() {
            return id;
        }

        public String getBankName() {
            return bankName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getCurrencySign() {
            return currencySign;
        }

        public String getLinkWorkerBank() {
            return linkWorkerBank;
        }
    }

    public BankListAdapter(OnBankClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps a reference to the given list rather than a copy, and a null list becomes an empty
     * one. notifyDataSetChanged redraws all rows because no per-item change is computed.
     */
    public void setBanks(List<BankItem> banks) {
        Log.d("BankListAdapter", "Установка списка банков, размер: " + (banks != null ? banks.size() : 0));
        this.banks = banks != null ? banks : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BankViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("BankListAdapter", "Создание нового ViewHolder");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bank_item, parent, false);
        return new BankViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BankViewHolder holder, int position) {
        Log.d("BankListAdapter", "Привязка данных для позиции: " + position);
        BankItem bank = banks.get(position);
        holder.bind(bank);
    }

    @Override
    public int getItemCount() {
        Log.d("BankListAdapter", "Количество банков в адаптере: " + banks.size());
        return banks.size();
    }

    /**
     * Non-static so the click handler can reach banks and listener; logoUrl records which logo
     * this row last asked for.
     */
    class BankViewHolder extends RecyclerView.ViewHolder {
        private final TextView bankName;
        private final ImageView bankLogo;
        private final TextView bankCurrency;
        private String logoUrl;

        public BankViewHolder(@NonNull View itemView) {
            super(itemView);
            bankLogo = itemView.findViewById(R.id.bank_logo);
            bankName = itemView.findViewById(R.id.bank_name);
            bankCurrency = itemView.findViewById(R.id.bank_currency);

            // getAdapterPosition gives NO_POSITION while the row is being removed or the new data
            // is not laid out yet, so such clicks are dropped instead of indexing the list with
            // -1.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onBankClick(banks.get(position));
                }
            });
        }

        public void bind(BankItem bank) {
            Log.d("BankListAdapter", "Привязка данных для банка: " + bank.getBankName());
            bankName.setText(bank.getBankName());
            
            // With a sign the label is sign, space, code, e.g. sign "$" and code "USD" give "$
            // USD"; with a null or empty sign only the code is shown.
            String currencyText = bank.getCurrencyCode();
            if (bank.getCurrencySign() != null && !bank.getCurrencySign().isEmpty()) {
                currencyText = bank.getCurrencySign() + " " + currencyText;
            }
            bankCurrency.setText(currencyText);
            
            // The logo loads in the background and is set on the UI thread when done, unless the
            // row was bound to another logo meanwhile. A failed load is only logged and leaves
            // the default image.
            logoUrl = bank.getImageUrl();
            // logoUrl is set even when the URL is null or empty, so a load still pending from an
            // earlier bind of this row fails the equals check below and is dropped.
            if (bank.getImageUrl() != null && !bank.getImageUrl().isEmpty()) {
                Log.d("BankListAdapter", "Загрузка изображения: " + bank.getImageUrl());
                final String requestedUrl = bank.getImageUrl();
                // The placeholder goes in first so a recycled row does not keep showing the
                // previous bank's logo while the new one loads.
                bankLogo.setImageResource(R.drawable.bank);
                ImageUtils.LoadImage(bank.getImageUrl())
                    .NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                        @Override
                        protected Void run(TaskResult<Bitmap> data) throws Exception {
                            // logoUrl may have changed since the request because the row was
                            // rebound; requestedUrl is the URL captured for this particular
                            // request.
                            if (!requestedUrl.equals(logoUrl)) {
                                return null;
                            }
                            if (data.isComplete()) {
                                Log.d("BankListAdapter", "Изображение загружено успешно");
                                bankLogo.setImageBitmap(data.getResult());
                            } else {
                                Log.e("BankListAdapter", "Ошибка загрузки изображения");
                            }
                            return null;
                        }
                    });
            } else {
                Log.d("BankListAdapter", "Установка дефолтного изображения банка");
                bankLogo.setImageResource(R.drawable.bank);
            }
        }
    }
}
