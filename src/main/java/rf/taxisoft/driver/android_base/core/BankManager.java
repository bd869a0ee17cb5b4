package rf.taxisoft.driver.android_base.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.utils.WatchableValue;

/**
 * Process-wide singleton holding the bank list both as the last protobuf message and as Bank
 * objects; every change raises onBanksChanged.
 */
public class BankManager {
    private static final String TAG = "BankManager";
    private static BankManager instance;

    private WatchableValue<Packages.Banks> protoBanks;
    private List<Bank> banks;
    private Event<Void> onBanksChanged;

    private BankManager() {
        Log.d(TAG, "Инициализация BankManager");
        protoBanks = new WatchableValue<>(null);
        banks = new ArrayList<>();
        onBanksChanged = new Event<>(true);
    }

    public static synchronized BankManager getInstance() {
        if (instance == null) {
            instance = new BankManager();
        }
        return instance;
    }

    /**
     * Replaces the whole list; a null message leaves it empty, and the event is raised either way.
     */
    public void updateBanks(Packages.Banks banksProto) {
        Log.d(TAG, "Обновление списка банков: " +
                (banksProto != null ? banksProto.getBankItemsCount() : 0) + " банков");

        protoBanks.setValue(banksProto);

        // Очищаем список банков и создаем новые
        banks.clear();
        if (banksProto != null) {
            for (Packages.Bank protoBank : banksProto.getBankItemsList()) {
                Bank bank = new Bank(protoBank);
                banks.add(bank);
                Log.d(TAG, "Добавлен банк: " + bank.getBankName() + " (ID: " + bank.getBankId() + ")");
            }
        }

        // Уведомляем об изменении
        onBanksChanged.raise(null);
    }

    public WatchableValue<Packages.Banks> getProtoBanks() {
        return protoBanks;
    }

    public Packages.Banks getProtoBanksList() {
        return protoBanks.getValue();
    }

    /**
     * Returns a copy so callers cannot change the internal list.
     */
    public List<Bank> getBanks() {
        return new ArrayList<>(banks);
    }

    public boolean hasBanks() {
        return !banks.isEmpty();
    }

    public ITask<Void> getOnBanksChangedEvent() {
        return onBanksChanged;
    }

    /**
     * Очищает список банков
     */
    public void clearBanks() {
        Log.d(TAG, "Очистка списка банков");
        protoBanks.setValue(null);
        banks.clear();
        onBanksChanged.raise(null);
    }

    /**
     * Находит банк по его ID
     * @param bankId ID банка для поиска
     * @return Найденный объект Bank или null, если банк не найден
     */
    public Bank findBankById(int bankId) {
        for (Bank bank : banks) {
            if (bank.getBankId() == bankId) {
                return bank;
            }
        }
        return null;
    }

    /**
     * Получает банк из списка по его позиции (индексу)
     * @param position Индекс банка в списке
     * @return Объект Bank или null, если индекс выходит за границы списка
     */
    public Bank getBankByIndex(int position) {
        if (position >= 0 && position < banks.size()) {
            return banks.get(position);
        }
        return null;
    }

    /**
     * Получает количество банков в списке
     * @return Количество банков
     */
    public int getBanksCount() {
        return banks.size();
    }

    /**
     * Добавляет один банк в существующий список, заменяя банк с тем же ID
     * @param bank Объект Bank для добавления
     * @return true, если банк добавлен, false - если bank равен null
     */
    public boolean addBank(Bank bank) {
        // Only the Bank list changes here; protoBanks keeps the last received message.
        if (bank == null) {
            return false;
        }

        // Проверяем, существует ли банк с таким ID
        for (Bank existingBank : banks) {
            if (existingBank.getBankId() == bank.getBankId()) {
                Log.d(TAG, "Банк с ID " + bank.getBankId() + " уже существует, обновляем");
                banks.remove(existingBank);
                break;
            }
        }

        // Добавляем банк в список
        banks.add(bank);
        Log.d(TAG, "Добавлен банк: " + bank.getBankName() + " (ID: " + bank.getBankId() + ")");

        // Уведомляем об изменении
        onBanksChanged.raise(null);
        return true;
    }

    /**
     * Удаляет банк из списка по его ID
     * @param bankId ID банка для удаления
     * @return true, если банк успешно удален, false - если банк не найден
     */
    public boolean removeBankById(int bankId) {
        // Removes the first match and returns at once, so iteration never continues over the
        // changed list; protoBanks is left as it was.
        for (Bank bank : banks) {
            if (bank.getBankId() == bankId) {
                banks.remove(bank);
                Log.d(TAG, "Удален банк с ID: " + bankId);

                // Уведомляем об изменении
                onBanksChanged.raise(null);
                return true;
            }
        }
        return false;
    }
}
